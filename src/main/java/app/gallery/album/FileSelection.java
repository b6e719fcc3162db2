/*
 * Holds the files the user picked, with optional replacement files keyed by original path, and
 * travels between components as a Parcelable. getFile and toSelection substitute the replacements,
 * and toSelection turns the list into a batch for sending.
 */
package app.gallery.album;

import android.os.Parcel;
import android.os.Parcelable;

import app.chat.send.GalleryBatch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileSelection implements Parcelable {

	public boolean multiple;
	public List<File> files;
	public Map<String, File> replacements;

	public FileSelection(boolean multi) {
		files = new ArrayList<>();
		replacements = new HashMap<>();
		multiple = multi;
	}

	public File getFile(int pos) {
		// Returns the replacement for that position's path if there is one, else the file itself.
		if (!replacements.isEmpty() && replacements.containsKey(files.get(pos).getPath()))
			return replacements.get(files.get(pos).getPath());

		return files.get(pos);
	}

	public int size() {
		return files.size();
	}

	public File removeAt(int pos) {
		return files.remove(pos);
	}

	public boolean removeFile(File file) {
		return files.remove(file);
	}

	public void copyFrom(FileSelection other) {
		multiple = other.multiple;
		files.clear();
		files.addAll(other.files);
		replacements.clear();
		replacements.putAll(other.replacements);
	}

	/**
	 * Maps a request code to a type code: 1005 gives 6 for a multiple selection and 1 otherwise,
	 * 1064, 1070 and 1076 give 1, and any other code gives 10.
	 */
	public int getTypeCode(int request) {

		if (request == 1005) {
			return multiple ? 6 : 1;
		} else if (request == 1064 || request == 1076 || request == 1070) {
			return 1;
		}

		return 10;
	}

	public GalleryBatch toSelection() {
		if (files.isEmpty())
			return null;

		// Writes the replacements into files itself, so the selection stays changed and later
		// getFile calls return the same files.
		if (!replacements.isEmpty())
			for (int i = 0; i < files.size(); i++) {
				if (replacements.containsKey(files.get(i).getPath()))
					files.set(i, replacements.get(files.get(i).getPath()));
			}

		return files.isEmpty() ? null : new GalleryBatch(multiple, files, null);
	}

	public FileSelection(Parcel parcel) {

		// Fields are read in the order writeToParcel writes them: flag byte, file list,
		// replacement map.
		multiple = parcel.readByte() != 0;
		files = parcel.readArrayList(null);
		replacements = parcel.readHashMap(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeByte((byte) (multiple ? 1 : 0));
		dest.writeList(files);
		dest.writeMap(replacements);
	}

	public static final Creator<FileSelection> CREATOR = new Creator<FileSelection>() {
		@Override
		public FileSelection createFromParcel(Parcel in) {
			return new FileSelection(in);
		}

		@Override
		public FileSelection[] newArray(int size) {
			return new FileSelection[size];
		}
	};
}
