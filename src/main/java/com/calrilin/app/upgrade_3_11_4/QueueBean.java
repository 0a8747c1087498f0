/*
 * Restores a queued upload's metadata from a stream whose layout depends on a leading version int.
 * readObject picks one reader per version. From version 3 on, each reader first runs the reader
 * for the version before it and then reads only the fields that version appended. The stream is
 * therefore a growing prefix chain, and field order must match the writer exactly. Fields a
 * version never wrote keep their Java defaults.
 */
package com.calrilin.app.upgrade_3_11_4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/** QueueBean */
public class QueueBean implements Serializable {

	/** The version of this model. */
	private static final int VERSION = 9;

	/** Server environment type */
	protected enum ServerEnvironmentType {
		/** Staging */
		STAGING, /** Production */
		PRODUCTION, /** Production debug */
		PRODUCTION_DEBUG, /** QA */
		QA, /** Server URL user-defined */
		USER_DEFINED;
	}

	private static final long serialVersionUID = 1762058088751776328L;
	protected String mText;
	protected String mKeyWords;
	protected String mFileName;
	protected String mReplyToToutId;
	protected boolean mShareOnFacebook;
	protected boolean mShareOnTwitter;
	protected double latitude;
	protected double longitude;
	protected int mNumContacts;
	protected ArrayList<String> mEmailAddresses;
	protected ArrayList<String> mSmsRecipients;
	protected ArrayList<String> contactsListName;
	protected ArrayList<String> contactsListPhno;
	protected ArrayList<String> contactsListEmail;

	protected String mCameraType;
	protected String mOrientation;
	protected int mHeight;
	protected int mWidth;
	protected String mQuality;
	protected Date mTimeStamp;
	protected boolean uploadReadOnly;
	protected String thumbnailFilename;
	protected boolean mPrivate;
	protected String toutClientId;
	protected String toutAccessToken;
	protected ServerEnvironmentType serverEnvironmentType;
	/**
	 * Deserialization skips this class's field initializers, so these values hold only for beans
	 * built by a constructor. A version 9 or lower stream leaves the field at the matching default
	 * of null or false.
	 */
	protected String mUrl = null;
	protected boolean urlOnly = false;

	/**
	 * The version is always consumed first. A value outside 1 to 10 reads nothing more and leaves
	 * every field at its default.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		final int version = ois.readInt();
		if (version == 1) {
			readVersion1(ois);
		} else if (version == 2) {
			readVersion2(ois);
		} else if (version == 3) {
            readVersion3(ois);
		} else if (version == 4) {
			readVersion4(ois);
		} else if (version == 5) {
			readVersion5(ois);
		} else if (version == 6) {
			readVersion6(ois);
		} else if (version == 7) {
			readVersion7(ois);
		} else if (version == 8) {
			readVersion8(ois);
		} else if (version == 9) {
			readVersion9(ois);
		} else if (version == 10) {
			readVersion10(ois);
		}
	}

	/**
	 * Version 1 has no contact lists, so contactsListName, contactsListPhno and contactsListEmail
	 * stay null.
	 */
	private void readVersion1(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		mText = (String) ois.readObject();

		mKeyWords = (String) ois.readObject();

		mFileName = (String) ois.readObject();

		mReplyToToutId = (String) ois.readObject();
		mShareOnFacebook = ois.readBoolean();
		mShareOnTwitter = ois.readBoolean();
		mNumContacts = ois.readInt();
		mEmailAddresses = (ArrayList<String>) ois.readObject();
		mSmsRecipients = (ArrayList<String>) ois.readObject();
		mCameraType = (String) ois.readObject();
		mHeight = ois.readInt();
		mWidth = ois.readInt();
		mQuality = (String) ois.readObject();
		mOrientation = (String) ois.readObject();
		mTimeStamp = (Date) ois.readObject();
	}

	/**
	 * This is the same as version 1 except that the three contact lists are read right after
	 * mSmsRecipients.
	 */
	private void readVersion2(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		mText = (String) ois.readObject();

		mKeyWords = (String) ois.readObject();

		mFileName = (String) ois.readObject();

		mReplyToToutId = (String) ois.readObject();
		mShareOnFacebook = ois.readBoolean();
		mShareOnTwitter = ois.readBoolean();
		mNumContacts = ois.readInt();
		mEmailAddresses = (ArrayList<String>) ois.readObject();
		mSmsRecipients = (ArrayList<String>) ois.readObject();
		contactsListName = (ArrayList<String>) ois.readObject();
		contactsListPhno = (ArrayList<String>) ois.readObject();
		contactsListEmail = (ArrayList<String>) ois.readObject();
		mCameraType = (String) ois.readObject();
		mHeight = ois.readInt();
		mWidth = ois.readInt();
		mQuality = (String) ois.readObject();
		mOrientation = (String) ois.readObject();
		mTimeStamp = (Date) ois.readObject();
	}

	/**
	 * This is the first link of the chain. Version 3 is the version 2 layout plus one trailing
	 * boolean. For example, a version 6 stream is read as version 2 fields, then uploadReadOnly,
	 * thumbnailFilename, mPrivate, latitude and longitude.
	 */
	private void readVersion3(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion2(ois);
		uploadReadOnly = ois.readBoolean();
	}

	private void readVersion4(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion3(ois);
		thumbnailFilename = (String) ois.readObject();
	}

	private void readVersion5(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion4(ois);
		mPrivate = ois.readBoolean();
	}

	private void readVersion6(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion5(ois);
		latitude = ois.readDouble();
		longitude = ois.readDouble();
	}

	private void readVersion7(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion6(ois);
		toutClientId = (String) ois.readObject();
	}

	private void readVersion8(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion7(ois);
		toutAccessToken = (String) ois.readObject();
	}

	private void readVersion9(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion8(ois);
		// The environment is stored as a constant name. A name matching no constant makes valueOf
		// throw IllegalArgumentException, and a null string makes it throw NullPointerException.
		serverEnvironmentType = ServerEnvironmentType
				.valueOf((String) ois.readObject());
	}

	/**
	 * Version 10 appends the URL and then the urlOnly flag, in that order, after the whole version
	 * 9 layout.
	 */
	private void readVersion10(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		readVersion9(ois);
		mUrl = (String) ois.readObject();
        urlOnly = ois.readBoolean();
	}

}
