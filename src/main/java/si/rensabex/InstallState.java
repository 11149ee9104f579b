package si.rensabex;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import si.rensabex.install.CountingInputStream;

/**
 * Tracks which content packages still need downloading or unpacking. The state lives in files in
 * the install location: the zip means downloaded, the marker .txt means installed, and .nomedia
 * means a full install once succeeded.
 */
public class InstallState
{
	private enum InstallItemType
	{
		TEXTURE_DATA
	}

	/**
	 * Set once by createInstance. getInstance returns null until that has been called.
	 */
	private static InstallState instance = null;

	private Context this_context;
	private String log_tag;

	private Map<InstallItemType, InstallItem> install_items;//Lookup table for data required for install
	private List<InstallItem> pending_download;
	private List<InstallItem> pending_install;

	private static final String INSTALL_FOLDER_NAME = "installed";

	//The zip and marker file names are derived from this name; changing it makes the app
	//download and install the content again.
	static String UPDATE_MARKER_FILE_NAME = "fmc2015_install_20150225";
	//Base URL of the content files; runs and tests point it at this machine.
	static String file_url = "https://content.example/fmc2015/";

	private boolean display_debug = true;
	private boolean display_install_debug = false;

	boolean needs_install = false;
	boolean needs_download = false;
	boolean unable_to_find_disk_space = false;
	boolean install_internal = false;
	private boolean install_completed = false;
	private boolean unable_to_install = false;
	private boolean unpack_download_required = false;
	private boolean is_fresh_install = false;

	//
	//	Construction of the class
	//

	private InstallState(Context _context)
	{
		//Save parameters
		this_context = _context;

		//Create logging tag
		log_tag = this_context.getPackageName() + "/InstallState";

		//Create our lists
		pending_download = new Vector<InstallItem>();
		pending_install = new Vector<InstallItem>();
		install_items = new HashMap<InstallItemType, InstallItem>();

		InstallItem core_files = new InstallItem();
		core_files.destination_name = UPDATE_MARKER_FILE_NAME + ".zip";
		core_files.marker_name = UPDATE_MARKER_FILE_NAME + ".txt";
		core_files.source_url = "Depends on texture format.";
		// Sizes are bytes. 2650000000 needs the L suffix because it exceeds the int maximum of
		// 2,147,483,647; a fresh install needs 1,350,000,000 + 2,650,000,000 = 4,000,000,000
		// bytes.
		core_files.download_size = 1350000000;		//Fixed estimates, used to work out the required space.
		core_files.install_size = 2650000000L;

		install_items.put(InstallItemType.TEXTURE_DATA, core_files);
	}

	/**
	 * Only the first call's context is kept. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized InstallState createInstance(Context _context)
	{
		if(instance == null)
		{
			instance = new InstallState(_context);
		}

		return instance;
	}

	public static synchronized InstallState getInstance()
	{
		return instance;
	}

	//
	//	Getting parameters to drive install logic
	//

	public long get_available_space()
	{
		// Returns 0 when no usable location exists, so no free space is reported.
		String install_location = get_install_location();

		long available_space = 0;

		if(install_location != null)
		{
		    StatFs stat = new StatFs(install_location);
		    // Multiplied as longs, e.g. 4096-byte blocks × 1,000,000 free = 4,096,000,000 bytes,
		    // which would not fit in an int.
		    available_space = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}

		return available_space;
	}

	/**
	 * Returns null when storage is unusable. Otherwise it returns the "installed" folder and
	 * creates it if needed, so every call may touch the disk and logs.
	 */
	public String get_install_location()
	{
		String installLocation = null;
		if(install_internal)
		{
	        //Internal storage
	        File internalFilesDirectory = this_context.getFilesDir();

	        // Debug line
	        if(null != internalFilesDirectory)
	        {
	        	installLocation = internalFilesDirectory.getPath() + "/" + INSTALL_FOLDER_NAME;
	        	android.util.Log.i(log_tag ,"Install location (internal storage): " + installLocation);
			}
	        else
	        {
	        	android.util.Log.i(log_tag, "No internal storage found.");
	        }
		}
		else
		{
			//External (app-specific) storage
			//Check to see if the external storage is mounted, and (if possible), readable
			String state = Environment.getExternalStorageState();
			// Read-only is its own state string, so it is tested first to log a distinct reason.
			// It would fail the MOUNTED test anyway.
			if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			{
			    //External storage is mounted in read mode, can't write to it
				android.util.Log.e(log_tag, "External storage is mounted as read-only.");
				return null;
			}
			else if(!state.equals(Environment.MEDIA_MOUNTED))
			{
	            //External storage is busy => Not mounted / disconnected / unmounted
				android.util.Log.e(log_tag, "External storage is not mounted.");
				return null;
			}

			//Get the external file storage directory
	        File primaryExternalFilesDirectory = this_context.getExternalFilesDir(null);

	        // Debug line
	        if(null != primaryExternalFilesDirectory)
	        {
	        	installLocation = primaryExternalFilesDirectory.getPath() + "/" + INSTALL_FOLDER_NAME;
	        	android.util.Log.i(log_tag ,"Install location (external storage): " + installLocation);

	        	boolean isRemovable = Environment.isExternalStorageRemovable();
	        	android.util.Log.i(log_tag, "External storage is removable: " + String.valueOf(isRemovable));

	        	boolean isEmulated = Environment.isExternalStorageEmulated();
	        	android.util.Log.i(log_tag, "External storage is emulated: " + String.valueOf(isEmulated));
	        }
	        else
	        {
	        	android.util.Log.i(log_tag, "No external storage mounted.");
	        }
		}

        //No storage directory available
        if(installLocation == null)
        {
        	return null;
        }

        //If we have got this far, we can try to create the directory
        File install_folder = new File(installLocation);
        if(!install_folder.exists())
        {
        	install_folder.mkdirs();
        }

    	return installLocation;
	}

	/**
	 * Only items in pending_download count, so checkInstallSituation must run first. Without
	 * .nomedia each one costs download plus unpacked size (4,000,000,000 bytes); otherwise only
	 * the download size (1,350,000,000).
	 */
	public long get_required_space()
	{
		//Check to see whether this is a fresh install
		boolean is_fresh_install = !check_has_previous_install();

		//Calculate our storage requirements
		long required_space = 0;
		for(InstallItem item : pending_download)
		{
			if(is_fresh_install)
			{
				required_space += item.download_size + item.install_size;
			}
			else
			{
				required_space += item.download_size;
			}
		}

		return required_space;
	}

	/**
	 * Rebuilds both lists from the marker files. An item is queued for download only if it also
	 * needs install; an item whose zip is already present but has no marker goes to install only.
	 */
	public void checkInstallSituation()
	{
		pending_install.clear();
		pending_download.clear();

		for(InstallItem item : install_items.values())
		{
			if(check_item_needs_install(item))
			{
				if(check_item_needs_download(item))
				{
					pending_download.add(item);
				}

				pending_install.add(item);
			}
		}
	}

	/**
	 * Unpacks every pending zip already present in the install location. It needs a usable
	 * location, because new File(null) throws NullPointerException. Returns false if any item
	 * failed.
	 */
	public boolean attemptInstall(ProgressHandler _progress_handler)
	{
		unable_to_install = false;

		//Debug
		if(display_debug)
			android.util.Log.i(log_tag ,"installState::attemptInstall() - Started");

		//Make sure the installation directory exists on the device
		String install_location = get_install_location();
		File install_folder = new File(install_location);
        if(!install_folder.exists())
        {
        	install_folder.mkdirs();
        }

        //Debug
        if(display_debug)
        	android.util.Log.i(log_tag, "installState::attemptInstall() - Install Location: " + install_location);

		//Total progress is the sum of the .zip file sizes to extract
        int progress_total = 0;
		try{
			for(InstallItem item : pending_install)
			{
		        String stream_file_name = install_location + "/" + item.destination_name;

		        //Get a file on the external storage device where we can unpack it
				File original_zip_file = new File(stream_file_name);
				// File.length() is 0 for a missing file, so an absent zip adds nothing to the
				// total.
				progress_total += original_zip_file.length();
			}
		}catch(Exception ex)
        {
        	android.util.Log.i(log_tag,"installState::attemptInstall() - Exception occured: " + ex.getMessage());
        	unable_to_install = true;
        }

    	_progress_handler.set_total(progress_total);

		if(!unable_to_install)
		{
			//Make sure the root directory exists
			File rootDirectory = new File(install_location);
			if(!rootDirectory.exists())
			{
				rootDirectory.mkdirs();
			}

	        //Unpack it
			long total_position = 0;
	    	// 1024 × 512 = 524,288 bytes, the same size as the output buffer below.
	    	byte [] buffer = new byte[1024 * 512];
	    	int length;

	    	//Process each install item
	    	for(InstallItem item : pending_install)
	    	{
		        String stream_file_name = install_location + "/" + item.destination_name;

		        //Unpack
		        if(display_debug)
		        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Unpacking downloaded data");
		        ZipInputStream input_stream = null;
				try{
					//Get a reference to our downloaded zip file
					File original_zip_file = new File(stream_file_name);

					//Open the file
					InputStream file_input_stream;
			        file_input_stream = new FileInputStream(original_zip_file);

			        // The counter sits beneath the ZipInputStream, so get_bytes_read() follows
			        // compressed bytes. This matches the zip-length total passed to set_total.
			        CountingInputStream counting_input_stream = new CountingInputStream(file_input_stream);
			        input_stream = new ZipInputStream(counting_input_stream);
					ZipEntry ze = null;

					//Iterate through the archive, unpacking files and creating directories as needed
					while ((ze = input_stream.getNextEntry()) != null)
					{
						if(ze.getName().contains(".DS_Store"))
			            {
			            	input_stream.closeEntry();
			            	if(display_install_debug)
			    	        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Skipping problematic .DS_Store files ...");
			            	continue;	//Problem files found in OSX archives, preventing correct unpacking.
			            }

						if(display_install_debug)
		    	        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Extracting: " + ze.getName() + "...");

						//Make sure the directory exists
						String extractFileName = install_location + File.separator + ze.getName();
						File extractFile = new File(extractFileName);

						//Skip entries that would end up outside the install location
						if(!extractFile.getCanonicalPath().startsWith(new File(install_location).getCanonicalPath() + File.separator))
						{
							input_stream.closeEntry();
							continue;
						}

						File extractDirectory = extractFile.getParentFile();
						if(!extractDirectory.exists())
						{
							if(display_install_debug)
			    	        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Making parent directories");
							extractFile.getParentFile().mkdirs();
						}

						//Delete the existing file
			            if(extractFile.exists())	//If it's already there, let's just overwrite it
			            {
			            	if(ze.isDirectory()) //If it already exists as a directory, we can just skip this entry
			            	{
			            		if(display_install_debug)
				    	        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
				            	// No closeEntry is needed here; getNextEntry closes the current
				            	// entry itself.
				            	continue;
			            	}
							if(display_install_debug)
			    	        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Deleting existing instance of file");
			            	extractFile.delete();
			            }

			            //Copy the file
			            if(!ze.isDirectory())
			            {
			    			FileOutputStream fileOutputStream = new FileOutputStream(extractFileName);
			    	        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( fileOutputStream, 524288);
			    	        try
			    	        {
			    	            while ((length = input_stream.read(buffer, 0, buffer.length)) != -1)
			    	            {
			    	                bufferedOutputStream.write(buffer, 0, length);
			    	                // Progress is the length of the zips already finished plus the
			    	                // position within the current one.
			    	                _progress_handler.set_progress((int)(total_position + counting_input_stream.get_bytes_read()));
			    	            }

			    	            bufferedOutputStream.flush();
			    	        }
			    	        finally
			    	        {
			    	            bufferedOutputStream.close();
			    	        }
			            }
			            else
			            {
			            	extractFile.mkdirs();
			            }

			            if(display_install_debug)
		    	        	android.util.Log.i(log_tag ,"installState::attemptInstall() - Completed");
			            input_stream.closeEntry();
					}

			        input_stream.close();

			        _progress_handler.set_progress((int)(total_position + counting_input_stream.get_bytes_read()));
			        // Advances by the whole zip length, so the next zip's progress starts where
			        // this one ended.
			        total_position += original_zip_file.length();

			        //Save a marker file, to say that the content was installed. Without it the zip is kept.
					if(!create_update_marker_file(item))
						throw new IOException("Could not create the marker file " + item.marker_name);

			        //Now that we have unpacked and installed the compressed file, we can delete it.
			        original_zip_file.delete();

					android.util.Log.i(log_tag, "installState::attemptInstall() - Skin data downloaded and installed completely");
				}catch (IOException e)
				{
					android.util.Log.i(log_tag,"installState::attemptInstall() - Exception occured: " + e.getMessage());
					unable_to_install = true;
					if(input_stream != null)
					{
						try { input_stream.close(); } catch (IOException close_exception) {}
					}
				}
	    	}
		}

		// Any single failure returns false even if other items unpacked. .nomedia is written only
		// when every item succeeded.
		if(unable_to_install)
		{
			android.util.Log.i(log_tag,"installState::attemptInstall() - Unable to install, skin download failed returning false");
			return false;
		}
		else
		{
			//Create a .nomedia file, to say that subsequent scans for media should ignore all this content.
			create_no_media_marker_file();

			//These flags are held in memory only; the marker files record the install persistently.
			install_completed = true;

			needs_install = false;
			unpack_download_required = false;
			is_fresh_install = true;

			android.util.Log.i(log_tag,"installState::attemptInstall() - All is well, returning true");
			return true;
		}
	}

	//
	//	Downloading parameters.
	//

	public boolean get_needs_download()
	{
		//Do we need to download of files?
		return pending_download.size() != 0;
	}

	public boolean needsInstall()
	{
		//Do we have any files to install?
		return pending_install.size() != 0;
	}

	/**
	 * Returns the live list, which checkInstallSituation clears and refills.
	 */
	public List<InstallItem> get_pending_downloads()
	{
		return pending_download;
	}

	public List<InstallItem> get_pending_installs()
	{
		return pending_install;
	}

	//
	//	Download location.
	//

	public boolean set_download_file_strings(GLTextureType _texture_format)
	{
		InstallItem core_files = install_items.get(InstallItemType.TEXTURE_DATA);

		if(_texture_format == GLTextureType.ATITC)	// ATI
		{
			core_files.source_url = file_url + UPDATE_MARKER_FILE_NAME + "/atc.zip";
		}
		else if(_texture_format == GLTextureType.ETC2)	// ETC2
		{
			core_files.source_url = file_url + UPDATE_MARKER_FILE_NAME + "/etc2.zip";
		}
		else if(_texture_format == GLTextureType.PVRTC)	// PVR
		{
			core_files.source_url = file_url + UPDATE_MARKER_FILE_NAME + "/pvrtc.zip";
		}
		else if(_texture_format == GLTextureType.S3TC)	// S3TC
		{
			core_files.source_url = file_url + UPDATE_MARKER_FILE_NAME + "/s3tc.zip";
		}
		else if(_texture_format == GLTextureType.ASTC)	// ASTC
		{
			core_files.source_url = file_url + UPDATE_MARKER_FILE_NAME + "/astc.zip";
		}
		else if(_texture_format == GLTextureType.ETC1)	// ETC1
		{
			core_files.source_url = file_url + UPDATE_MARKER_FILE_NAME + "/etc1.zip";
		}

		return true;
	}

	//
	//	Update Marker Files
	//

	private boolean check_file_exists(String _file_name)
	{
		boolean installed = false;

		//Root directory
        String install_location = get_install_location();

        if(install_location == null)
        {
        	return false;
        }

        //Get the external file storage directory
        File primaryExternalFilesDirectory = new File(install_location);
        if(primaryExternalFilesDirectory.exists() && primaryExternalFilesDirectory.isDirectory())
        {
	        // Debug line
        	if(display_debug)
        		android.util.Log.i(log_tag, "installState::check_file_exists(): Primary external storage location found: " + primaryExternalFilesDirectory.toString());

        	//Now that we've found the folder, let's look for our marker file
        	String file_name = primaryExternalFilesDirectory.getPath() + "/" + _file_name;
	        File update_marker_file = new File(file_name);

	        //Debug
	        if(display_debug)
	        	android.util.Log.i(log_tag, "installState::check_file_exists() - Location: " + file_name);

	        if(update_marker_file.exists())
	        {
	        	if(display_debug)
	        		android.util.Log.i(log_tag , "installState::check_file_exists() - File already exists, " + file_name);
	        	installed = true;
	        }
	        else
	        {
	        	android.util.Log.i(log_tag, "installState::check_file_exists() - File not present, " + file_name);
	        }
        }
        else
        {
        	if(display_debug)
        		android.util.Log.i(log_tag, "installState::check_file_exists(): Primary external storage folder does not exist or is not a folder: " + primaryExternalFilesDirectory.toString());
        }

        return installed;
	}

	public boolean check_item_needs_download(InstallItem _item)
	{
		// The zip is deleted after a successful unpack, so this is only meaningful for items still
		// needing install.
		return !check_file_exists(_item.destination_name);
	}

	public boolean check_item_needs_install(InstallItem _item)
	{
		return !check_file_exists(_item.marker_name);
	}

	public boolean check_has_previous_install()
	{
		return check_file_exists(".nomedia");
	}

	/**
	 * Entries follow pending_download order, which set_download_urls depends on.
	 */
	public String[] get_download_urls()
	{
		String[] urls = new String[pending_download.size()];

		for(int c = 0; c < pending_download.size(); c++)
		{
			InstallItem item = pending_download.get(c);
			urls[c] = item.source_url;
		}

		return urls;
	}

	public void set_download_urls(String[] urls) throws Exception
	{
		//The urls must match the pending downloads in number and order.
		if(urls.length != pending_download.size())
		{
			// Only the count is checked; each URL is assigned by position.
			throw new Exception("The URLs differ from the expected number of download files.");
		}

		//Save the urls back.
		for(int c = 0; c < pending_download.size(); c++)
		{
			InstallItem item = pending_download.get(c);
			item.source_url = urls[c];
		}
	}

	//
	//	Helper functions
	//

	private boolean create_empty_file(String _file_name)
	{
		//Install location
        String file_name = get_install_location() + "/" + _file_name;

        //The file to create
        File update_marker_file = new File(file_name);

        //Debug
        if(display_debug)
        	android.util.Log.i(log_tag, "installState::create_empty_file() - External SD: " + file_name);

        if(update_marker_file.exists())
        {
        	if(display_debug)
        		android.util.Log.i(log_tag, "installState::create_empty_file() - File already exists" + file_name);
        }
        else
        {
        	//Create the file
            try
    		{
    			update_marker_file.createNewFile();
    			if(display_debug)
    				android.util.Log.i(log_tag, "installState::create_empty_file() - File Created" + file_name);
    		}
            catch(IOException e)
            {
            	if(display_debug)
            		android.util.Log.i(log_tag, "installState::create_empty_file() - File Creation Error" + file_name);
            	return false;
            }
        }
        return true;
	}

	private void create_no_media_marker_file()
	{
		create_empty_file(".nomedia");
	}

	private boolean create_update_marker_file(InstallItem _item)
	{
		return create_empty_file(_item.marker_name);
	}
}
