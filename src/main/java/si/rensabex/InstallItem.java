/*
 * Plain data holder for one downloadable item: source, destination, marker name and sizes.
 */
package si.rensabex;

public class InstallItem
{
	public String source_url;
	public String destination_name;
	public String marker_name;
	public long download_size;
	public long install_size;
}
