/*
 * Produces a serialized upload-queue file in the byte layout of an older release, for UpgradeTest
 * to feed to the upgrade. write serializes an ArrayList holding one Item. Item writes a Clip,
 * whose VideoFile runs through the class chain BaseFile, CacheFile, VideoFile, and then a Bean.
 * OldNames replaces the stream names of these six classes with the old ones and declares them with
 * no serializable fields, so all of their data comes from their own writeObject methods. Every
 * field is transient, which keeps those empty descriptors and the written data in agreement.
 */
package com.calrilin.queue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an upload queue as app version 3.11.4 serialized it: a list of queue items, each with its
 * video clip and queue bean, every class writing its version int first and then its fields in
 * order, under the class names and serialVersionUIDs of that version (those that the upgrade's
 * readers in app.upgrade_3_11_4 name).
 */
final class OldQueueFile {
	private OldQueueFile() {
	}

	/** Writes one queued video with its caption and privacy. */
	static void write(OutputStream out, String videoPath, String text, boolean isPrivate) throws IOException {
		// OldNames must wrap the stream before anything is written, so that every renamed
		// descriptor passes through its override.
		ObjectOutputStream stream = new OldNames(out);
		// The singleton list is copied into an ArrayList, so the stream names java.util.ArrayList
		// rather than the singleton list's own class.
		stream.writeObject(new ArrayList<Object>(Collections.singletonList(new Item(videoPath, text, isPrivate))));
		// close flushes the serialized bytes and also closes the OutputStream the caller passed
		// in.
		stream.close();
	}

	/** Writes each of these classes' descriptors under the old name: no fields, its own writeObject. */
	private static final class OldNames extends ObjectOutputStream {
		/**
		 * Keyed by this file's nested class names; a class missing from the map, such as
		 * ArrayList, String, File or Date, keeps its normal descriptor.
		 */
		private static final Map<String, String> NAMES = new HashMap<String, String>();
		static {
			NAMES.put(Item.class.getName(), "com.calrilin.queuemanager.model.QueueItem");
			NAMES.put(Bean.class.getName(), "com.calrilin.sdk.queueservice.QueueBean");
			NAMES.put(Clip.class.getName(), "com.calrilin.capture.model.VideoClip");
			NAMES.put(VideoFile.class.getName(), "com.calrilin.storage.file.ToutVideoFile");
			NAMES.put(CacheFile.class.getName(), "com.calrilin.storage.file.ToutCacheFile");
			NAMES.put(BaseFile.class.getName(), "com.calrilin.storage.file.ToutFile");
		}

		OldNames(OutputStream out) throws IOException {
			super(out);
		}

		@Override
		protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
			String oldName = NAMES.get(desc.getName());
			if (oldName == null) {
				super.writeClassDescriptor(desc);
				return;
			}
			// Writes the same descriptor fields the default does (name, serialVersionUID, flags,
			// field count), but with the old name and a field count of zero. SC_WRITE_METHOD tells
			// the reader that each class's data came from its own writeObject and ends with an
			// end-of-block marker.
			writeUTF(oldName);
			writeLong(desc.getSerialVersionUID());
			writeByte(ObjectStreamConstants.SC_SERIALIZABLE | ObjectStreamConstants.SC_WRITE_METHOD);
			writeShort(0);
		}
	}

	static class BaseFile implements Serializable {
		private static final long serialVersionUID = -1435442621785951407L;
		/**
		 * Transient, like every field in these classes, so the descriptor's zero fields are
		 * accurate and only writeObject decides the bytes.
		 */
		final transient String mPath;

		BaseFile(String path) {
			mPath = path;
		}

		/**
		 * For a VideoFile this runs first, then CacheFile's and then VideoFile's writeObject; each
		 * is superclass first and in its own data block.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(1);
			out.writeObject(new File(mPath).getParent());
			out.writeObject(new File(mPath).getName());
			out.writeObject(new File(mPath));
			out.writeBoolean(true);
		}
	}

	static class CacheFile extends BaseFile {
		private static final long serialVersionUID = -3080893790054251620L;

		CacheFile(String path) {
			super(path);
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(1);
		}
	}

	static class VideoFile extends CacheFile {
		private static final long serialVersionUID = -4273189083843977707L;

		VideoFile(String path) {
			super(path);
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(1);
			out.writeInt(2000);
			// The file's length at write time, so the video must exist before write is called;
			// File.length gives 0 for a missing file.
			out.writeLong(new File(mPath).length());
		}
	}

	static class Clip implements Serializable {
		private static final long serialVersionUID = 2063820895142587917L;
		final transient String mPath;

		Clip(String path) {
			mPath = path;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(1);
			out.writeObject(new VideoFile(mPath));
			out.writeInt(90); // rotation
			out.writeInt(360); // height
			out.writeInt(640); // width
			out.writeInt(640);
			out.writeInt(360);
			out.writeInt(0); // index
			out.writeInt(24); // fps
			// 16 / 9d forces floating-point division, about 1.7778; 16 / 9 would be the int 1.
			out.writeDouble(16 / 9d);
			out.writeBoolean(true);
			out.writeBoolean(true);
		}
	}

	/** Layout version 9. */
	static class Bean implements Serializable {
		private static final long serialVersionUID = 1762058088751776328L;
		final transient String mPath;
		final transient String mText;
		final transient boolean mPrivate;

		Bean(String path, String text, boolean isPrivate) {
			mPath = path;
			mText = text;
			mPrivate = isPrivate;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(9);
			out.writeObject(mText);
			out.writeObject(null); // key words
			out.writeObject(mPath);
			out.writeObject(null); // reply to
			out.writeBoolean(false);
			out.writeBoolean(false);
			out.writeInt(0); // contacts
			out.writeObject(new ArrayList<String>());
			out.writeObject(new ArrayList<String>());
			out.writeObject(new ArrayList<String>());
			out.writeObject(new ArrayList<String>());
			out.writeObject(new ArrayList<String>());
			out.writeObject("back"); // camera
			out.writeInt(360);
			out.writeInt(640);
			out.writeObject("high");
			out.writeObject("landscape");
			// The current time, so files written at different moments differ in these bytes.
			out.writeObject(new Date());
			out.writeBoolean(false); // upload read-only
			out.writeObject(null); // thumbnail
			out.writeBoolean(mPrivate);
			out.writeDouble(0);
			out.writeDouble(0);
			out.writeObject(null); // client id
			out.writeObject(null); // access token
			out.writeObject("PRODUCTION");
		}
	}

	/** Layout version 2. */
	static class Item implements Serializable {
		private static final long serialVersionUID = -4690640281992409955L;
		final transient String mPath;
		final transient String mText;
		final transient boolean mPrivate;

		Item(String path, String text, boolean isPrivate) {
			mPath = path;
			mText = text;
			mPrivate = isPrivate;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(2);
			out.writeInt(1); // queue item id
			out.writeObject(new Clip(mPath));
			out.writeObject("back");
			out.writeObject(null); // thumbnail
			out.writeObject(null); // reply to
			out.writeDouble(0);
			out.writeDouble(0);
			out.writeObject(new Bean(mPath, mText, mPrivate));
			out.writeBoolean(false);
			out.writeBoolean(mPrivate);
			// Read at write time, the same way VideoFile reads it, so both values agree.
			out.writeLong(new File(mPath).length());
			out.writeInt(0); // retries
			out.writeObject("Wifi");
			out.writeObject(null); // client ip
		}
	}
}
