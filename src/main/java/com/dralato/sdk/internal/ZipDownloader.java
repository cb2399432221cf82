/*
 * Keeps one named data archive per instance in step with the server. The constructor starts a
 * static-data query, and its response picks a blob ID. A second request then fetches that blob's
 * base64 zip into a staging file, and install() later unpacks it into a directory named by the
 * blob ID and purges other blob directories. A JSON control file holds the last requested and the
 * installed blob IDs, and it is re-read at each step rather than cached. Both request kinds share
 * currentRequest, so a new request is not started while one is pending.
 */
package com.dralato.sdk.internal;

import android.content.Context;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDownloader {
	private final Context ctx;
	private final String blobName;

	public ZipDownloader(Context ctx, String blobName) {
		this.ctx = ctx;
		this.blobName = blobName;
		
		// Starts a check as soon as the object exists; its result arrives later through the
		// request's onComplete.
		checkForNewDownload();
	}
	
	/**
	 * Staging file for a fetched but not yet installed archive, relative to the app-private data
	 * directory; e.g. blobName "maps" gives bg-data-maps.zip.
	 */
	private String getDownloadZipPath()  {
		return "bg-data-" + blobName + ".zip";
	}

	private String getDownloadControlPath()  {
		return "bg-download-status-" + blobName + ".ctl";
	}
	
	/**
	 * Returns the installed blob's directory, or null when no installed ID is recorded or its
	 * directory does not exist.
	 */
	public String getCurrentDownloadPath() {
		String currentBlobId = readDownloadStatus().installedBlobId;

		String path;
		if (currentBlobId == null)
			path = null;
		else {
			path = getDownloadPath(currentBlobId);
			if (!BGHelpers.fileExists(ctx, path)) {
				Log.e("BG", String.format("Data for installedBlobId %s does not exist", currentBlobId));
				path = null;
			}
		}
		
		return path;
	}
	
	private String getDownloadContainerPath() {
		return "data-" + blobName;
	}
	
	/**
	 * Each installed blob lives in its own subdirectory named by its ID, e.g. data-maps/abc.
	 */
	private String getDownloadPath(String blobId) {
		String directory = getDownloadContainerPath();
		return directory + "/" + blobId;
	}
	
	/**
	 * A missing or unparseable control file yields a status whose fields are all null, which the
	 * callers treat as nothing requested and nothing installed.
	 */
	private BGDownloadStatus readDownloadStatus() {
		JSONObject data = BGHelpers.loadJsonFromFile(ctx, getDownloadControlPath());
		BGDownloadStatus status = new BGDownloadStatus();
		if (data != null) {
			status.blobId = data.getString("blobId");
			status.installedBlobId = data.getString("installedBlobId");
			status.installedBlobRequestURL = data.getString("installedBlobRequestURL");
		}
		return status;
	}
	
	/**
	 * Rewrites the whole file from the status object, so callers read it, change one field and
	 * write it back to keep the other fields.
	 */
	private void writeDownloadStatus(BGDownloadStatus status) {
		BGHelpers.saveJsonToFile(ctx, getDownloadControlPath(), JS.obj(
				"blobId", status.blobId,
				"installedBlobId", status.installedBlobId,
				"installedBlobRequestURL", status.installedBlobRequestURL
			));
	}
	
	/**
	 * Records a new target ID only after deleting any staging zip left from the previous target,
	 * so an old zip is not installed under the new ID. If that deletion fails the old ID stays. An
	 * unchanged ID leaves both the file and the zip alone.
	 */
	private void setCurrentBlobId(String newBlobId) {
		BGDownloadStatus status = readDownloadStatus();
		if (newBlobId.equals(status.blobId))
			Log.d("BG", "Download blob ID is unchanged");
		else if (!BGHelpers.deleteIfExists(ctx, getDownloadZipPath()))
			Log.e("BG", "Couldn't remove partially downloaded file");
		else {
			status.blobId = newBlobId;
			writeDownloadStatus(status);
			Log.v("BG", String.format("Wrote %s, read %s", newBlobId,
					readDownloadStatus().blobId));
		}
	}
	
	/**
	 * Overwrites the staging path with the decoded archive; install() picks it up later.
	 */
	private boolean saveBlobData(byte[] data) {
		Log.d("BG", "Saving downloaded blob archive for later install");
		String path = getDownloadZipPath();
		return BGHelpers.saveBytesToFile(ctx, path, data);
	}
	
	private BGDirectRequest currentRequest;
	
	/**
	 * Fetches one blob by ID, or only logs if another request is pending. A failed response or bad
	 * base64 leaves no staging zip, so the next check falls through to a fresh download of the
	 * same ID.
	 */
	private void beginDownloadingNewBlob(final String blobId) {
		if (currentRequest != null)
			Log.e("BG", "beginDownloadingNewBlob: request already in progress");
		else {
			Log.v("BG", "Downloading blob " + blobId);
			currentRequest = new BGDirectRequest(JS.obj(
					"cmd", "misc/get-blob",
					"blob_id", blobId,
					"omit_user_token", true,
					"allow_direct_request", true)) {
				@Override
				public void onComplete(JSONObject response) {
					// Cleared before handling so later checks are not blocked by this finished
					// request.
					currentRequest = null;
					if (!response.getBoolean("success"))
						Log.e("BG", "Download error: " + response);
					else {
						String blobBase64 = response.getString("blob");
						byte[] blobData = BGHelpers.decodeBase64(blobBase64);
						if (blobData == null)
							Log.e("BG", "Error decoding blob data for blob " + blobId);
						else
							saveBlobData(blobData);
					}
				}
			};
		}
	}
	
	/**
	 * Asks the server for static data and chooses one of three outcomes for this blob name:
	 * already installed, already staged, or fetch a new blob.
	 */
	public void checkForNewDownload()
	{
		if (currentRequest != null)
			Log.d("BG", "Blob request is already in progress");
		else {
			currentRequest = new BGDirectRequest(JS.obj(
					"cmd", "app/get-static-data",
					"app_id", "goji",
					"omit_user_token", true,
					"allow_direct_request", true)) {
				@Override
				public void onComplete(JSONObject response) {
					// Clearing here is what lets beginDownloadingNewBlob below proceed, since it
					// refuses while currentRequest is set.
					currentRequest = null;
					if (!response.getBoolean("success"))
						Log.e("BG", "Download update error: " + response.getString("reason"));
					else {
						// Evaluates to the key "default0", the release entry looked up in this
						// blob name's map.
						String releaseStatus = "default" + 0;
						
						// Expects static_data.<blobName> to be an object mapping release keys to
						// blob IDs; e.g. {"default0":"abc"} selects abc.
						JSONObject downloadIds = response.pathJSONObject("static_data." + blobName);
						if (downloadIds == null)
							Log.e("BG", String.format("Update error for %s: download name %s not set", blobName, blobName));
						else {
							String blobId = downloadIds.getString(releaseStatus);
							if (blobId == null)
								Log.e("BG", String.format("Update error for %s: version %s not set", blobName, releaseStatus));
							else if (blobId.equals(readDownloadStatus().installedBlobId))
								// installedBlobId already set to the right blob
							{
								Log.d("BG", "Download \"" + blobName + "\" is up to date");
								
								// Remove any leftover zip that may have been partially downloaded
								BGHelpers.deleteIfExists(ctx, getDownloadZipPath());
							}
							else if (blobId.equals(readDownloadStatus().blobId) &&
									BGHelpers.fileExists(ctx, getDownloadZipPath()))
								// Blob already downloaded but not installed
							{
								// Nothing to fetch; install() will unpack the staged zip.
								Log.d("BG", String.format("Blob %s is already downloaded", blobId));
							}
							else {
								Log.d("BG", "Updating downloaded " + blobName + " to " + blobId);
								// The ID is recorded and any stale zip removed before the download
								// starts, so the zip saved later matches the recorded blobId.
								setCurrentBlobId(blobId);
								beginDownloadingNewBlob(blobId);
							}
						}
					}
				}
			};
		}
	}
	
	/**
	 * Returns true when a staged zip existed and was handled, whether newly unpacked or discarded
	 * because that blob was already installed. Returns false when nothing was staged or a step
	 * failed.
	 */
	public boolean install() {
		boolean installed = false;
		
		String downloadedPath = getDownloadZipPath();
		if (BGHelpers.fileExists(ctx, downloadedPath)) {
			Log.d("BG", "Installing new data");
			
			String blobId = readDownloadStatus().blobId;
			// The target comes from the recorded blobId, so it relies on setCurrentBlobId having
			// recorded the ID that this zip was fetched for.
			String installTo = getDownloadPath(blobId);

			if (!BGHelpers.fileExists(ctx, installTo)) {
				// Extracting beside the target and renaming afterwards keeps a partly extracted
				// tree out of the blob ID path.
				String installToTemp = installTo + ".tmp";

				// Delete previous un-installed file
				if (BGHelpers.fileExists(ctx, installToTemp)) {
					Log.v("BG", "Deleting " + installToTemp);
					if (!BGHelpers.deleteRecursivelyIfExists(ctx, installToTemp)) {
						Log.e("BG", "Couldn't delete " + installToTemp);
						return installed;
					}
				}
				
				// Extract to a temporary file
				if (!extractZipToDirectory(downloadedPath, installToTemp)) {
					// An archive that fails to extract is deleted, so the next check downloads it
					// again instead of reusing the same file.
					if (!BGHelpers.deleteIfExists(ctx, downloadedPath))
						Log.e("BG", "Couldn't delete " + downloadedPath);
					return installed;
				}
				
				// Rename temporary directory to permanent
				if (!BGHelpers.deleteRecursivelyIfExists(ctx, installTo)) {
					Log.e("BG", "Error purging old download tree: " + installTo);
					return installed;
				}

				if (!BGHelpers.getFile(ctx, installToTemp).renameTo(
						BGHelpers.getFile(ctx, installTo))) {
					Log.e("BG", String.format("Error moving %s to %s", installToTemp, installTo));
					return installed;
				}
				
				// Written only after the rename succeeds, so the recorded installed ID names a
				// directory that was fully extracted.
				BGDownloadStatus status = readDownloadStatus();
				status.installedBlobId = blobId;
				writeDownloadStatus(status);
				
				// Must follow the write, because purging keeps only the directory matching the
				// stored installedBlobId.
				purgeOldDownloads();
			}
			else
				Log.d("BG", "Newly downloaded " + blobName + " blob is already installed; discarding downloaded file");
			
			// Both branches delete the staged zip; a failed delete is logged but still counts as
			// installed.
			if (!BGHelpers.deleteIfExists(ctx, downloadedPath))
				Log.e("BG", "Couldn't delete " + downloadedPath);
			
			installed = true;
		}
		
		return installed;
	}
	
	/**
	 * Deletes every entry in data-<name> whose name differs from the installed ID, including
	 * leftover .tmp directories; e.g. abc, old1 and abc.tmp with abc installed leave only abc.
	 */
	private void purgeOldDownloads() {
		String topDirectory = getDownloadContainerPath();
		File[] downloads = BGHelpers.getFile(ctx, topDirectory).listFiles();
		if (downloads == null)
			Log.e("BG", "Error purging old downloads from " + topDirectory);
		else {
			String currentDownloadId = readDownloadStatus().installedBlobId;
			for (File download : downloads) {
				String downloadName = download.getName();
				if (!downloadName.equals(currentDownloadId)) {
					Log.v("BG", "Purging download: " + downloadName);
					String path = topDirectory + "/" + downloadName;
					if (!BGHelpers.deleteRecursivelyIfExists(ctx, path))
						Log.e("BG", "Error purging old download: " + path);
				}
			}
		}
	}
	
	/**
	 * Unpacks each file entry under dest, creating parent directories on demand, so directory
	 * entries themselves are skipped. Returns false on failure, and an IOException also removes
	 * whatever was extracted.
	 */
	private boolean extractZipToDirectory(String filename, String dest) {
		boolean extracted = false;
		File destDir = BGHelpers.getFile(ctx, dest);
		if (!destDir.mkdirs() && !destDir.isDirectory())
			Log.e("BG", "Error creating " + destDir);
		else {
			try (ZipFile zip = new ZipFile(BGHelpers.getFile(ctx, filename), ZipFile.OPEN_READ)) {
				// The trailing separator makes the prefix test below match whole path components,
				// so a sibling such as abc.tmpX does not pass as inside abc.tmp.
				String destDirPath = destDir.getCanonicalPath() + File.separator;

				for (ZipEntry entry : Collections.list(zip.entries())) {
					if (!entry.isDirectory()) {
						String entryFilename = dest + "/" + entry.getName();

						File entryFile = BGHelpers.getFile(ctx, entryFilename);
						// Entry names that resolve outside dest, such as ../x, abort the whole
						// extraction.
						if (!entryFile.getCanonicalPath().startsWith(destDirPath))
							throw new IOException("Zip entry outside of target directory: " + entry.getName());

						File parentDirectory = entryFile.getParentFile();
						parentDirectory.mkdirs();
						if (!parentDirectory.isDirectory()) {
							Log.e("BG", "Error creating " + parentDirectory);
							return extracted;
						}
						
						InputStream stream = zip.getInputStream(entry);
						// Reads the whole entry into memory and closes the stream; null means a
						// read error.
						byte[] fileData = BGHelpers.readBytesFromStream(stream);
						if (fileData == null || !BGHelpers.saveBytesToFile(ctx, entryFilename, fileData))
							throw new IOException("Couldn't extract zip entry: " + entry.getName());
					}
				}
				
				extracted = true;
			} catch (IOException e) {
				Log.e("BG", "Error opening downloaded data: " + e);
				
				BGHelpers.deleteRecursivelyIfExists(ctx, dest);
			}
		}
		
		return extracted;
	}
	
	/**
	 * Mirrors the control file's three keys; a null field means unset.
	 */
	static class BGDownloadStatus
	{
		// blobId: the last blob ID we've sent a download request for
		String blobId;

		// installedBlobId: the most recently installed blob ID
		String installedBlobId;
		/**
		 * Only read and written back unchanged here.
		 */
		String installedBlobRequestURL;
	}
	
	
}
