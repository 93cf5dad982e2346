/*
 * Mutable record for one entry shown by ListItemAdapter, holding an icon, path, title, date and
 * size text, directory and checked flags, an isSD flag and an optional File. Each constructor
 * fills a different subset, and fields it does not take stay null or false. No constructor sets
 * isChecked; it starts false and changes only through setChecked, for example from the adapter's
 * check box.
 */
package com.lorraro.clouddrive.models;

import android.graphics.drawable.Drawable;

import java.io.File;

public class ListItemModel {
	private Drawable image;
	private String path;
	private String title;
	/**
	 * The adapter hides the date view when this is null or empty.
	 */
	private String date;
	/**
	 * Kept as text, but the adapter parses it with Integer.parseInt as a byte count, so it must be
	 * a decimal integer within int range.
	 */
	private String size;
	private boolean isDirectory;
	private boolean isChecked;
	private boolean isSD;
	private File file;
	
	public ListItemModel(Drawable image, String path, String title, String date, String size, boolean isDirectory) {
		super();
		this.image = image;
		this.path = path;
		this.title = title;
		this.date = date;
		this.size = size;
		this.isDirectory = isDirectory;
	}
	
	/**
	 * Sets no image or size, so a file row built this way shows no size text.
	 */
	public ListItemModel(String path, String title, String date,
			boolean isDirectory) {
		super();
		this.path = path;
		this.title = title;
		this.date = date;
		this.isDirectory = isDirectory;
	}
	
	/**
	 * Leaves date and size null, so a file row hides its date and shows no size.
	 */
	public ListItemModel(String path, String title, boolean isSD,
			boolean isDirectory) {
		super();
		this.image = image;
		this.path = path;
		this.title = title;
		this.isSD = isSD;
		this.isDirectory = isDirectory;
	}
	
	public ListItemModel(Drawable image, String path, String title, boolean isSD,
			boolean isDirectory) {
		super();
		this.image = image;
		this.path = path;
		this.title = title;
		this.isSD = isSD;
		this.isDirectory = isDirectory;
	}
	public ListItemModel(Drawable image, String path, String title, boolean isSD,
			boolean isDirectory, File file) {
		super();
		this.image = image;
		this.path = path;
		this.title = title;
		this.isSD = isSD;
		this.file = file;
		this.isDirectory = isDirectory;
	}
	public Drawable getImage() {
		return image;
	}
	public void setImage(Drawable image) {
		this.image = image;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public boolean isSD() {
		return isSD;
	}
	public void setSD(boolean isSD) {
		this.isSD = isSD;
	}
	public boolean isDirectory() {
		return isDirectory;
	}
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
