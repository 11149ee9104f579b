/*
 * Progress callback: a total is set first, then running counts against it.
 */
package si.rensabex;

public interface ProgressHandler
{
	public void set_progress(int _progress);
	public void set_total(int _total);
}
