/*
 * Category carried in Message2.kind; new messages default to None.
 */
package tw.com.ixvatia.event;

public enum MessageKind
{
  None, Command, Data, Video, Audio
};
