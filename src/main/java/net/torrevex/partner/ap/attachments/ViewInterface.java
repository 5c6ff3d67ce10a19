/*
 * Contract for views that can be shown or hidden, measured by height and width, and reset.
 */
package net.torrevex.partner.ap.attachments;

public interface ViewInterface {

	public void setVisibility(boolean visibility);
	public int getHeight();
	public int getWidth();
	public void reset();
}
