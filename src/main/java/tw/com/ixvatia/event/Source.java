/*
 * Marker type with no methods; EventBus passes itself as the Source.
 */
package tw.com.ixvatia.event;

public interface Source
{
}
