/*
 * Packet kinds; HmPacket stores a constant's toString name, not the constant.
 */
package tw.com.ixvatia.packet;

public enum PacketType
{
	HMUnknownHeader,
	HMPacketFileHeader,
	HMPacketVChInfo,
	HMPacketVData,
	HMPacketAData,
	HMPacketCMD,
  HMPacketGroupSeek,
	HMPacketGPSInfo, 
	HMPacketTimerRST,
  HMPacketJobFinish
}
