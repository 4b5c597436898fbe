/*
 * Runs one microphone recording or one playback at a time, tracked by a three-value state (OFF,
 * PLAYING, RECORDING). Every state change is reported to the delegate. Recording writes a
 * timestamped m4a file into a temp folder chosen by the parent type. Stop and cancel both go
 * through processStop, which releases the active MediaRecorder or MediaPlayer via cleanUp and,
 * after a recording, hands the file to the delegate; cancel then deletes that file. Playback that
 * ends by itself also resets through cleanUp. Copying a file into a per-story documents folder
 * works independently of the state.
 */
package cz.lanrito.octopus.utils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.MyStory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    public enum PlayerStateType {
        OFF,
        PLAYING,
        RECORDING
    }

    public enum PlayerParentType {
        MY_STORY,
        MY_WIRE
    }

    private static final String C_FILE_EXTENSION = "m4a";
    private static final String C_FILE_BASE_NAME = "REC_";
    private static final String C_FILE_BASE_PATH_STORY = "AudioRecMyStory";
    private static final String C_FILE_BASE_PATH_WIRE = "AudioRecMyWire";
    private static final String C_FILE_FOLDER_STORY = "MyStory_%d";
    /**
     * Format patterns that take the story id, e.g. MY_STORY with id 42 gives the folder name
     * "MyStory_42".
     */
    private static final String C_FILE_FOLDER_WIRE = "MyWire_%d";

    /**
     * Changed only through setState, so the delegate hears every transition.
     */
    private PlayerStateType mState = PlayerStateType.OFF;
    private final PlayerParentType mParentType;
    private final IAudioRecorderDelegate mDelegate;

    /**
     * Kept after cleanUp so that processStop can still report or delete the file of the latest
     * recording.
     */
    private File mLastFile;
    private MediaRecorder mAudioRecorder = null;
    private MediaPlayer mAudioPlayer = null;

    public interface IAudioRecorderDelegate {
        void onRecorderStateChanged(PlayerStateType state);
        void onRecorderRecordSuccess(File file);
    }

    public AudioRecorder(IAudioRecorderDelegate delegate, PlayerParentType parentType) {
        mParentType = parentType;
        mDelegate = delegate;
        // Creates the temp folder if it is absent, without emptying it; a failed mkdirs is ignored
        // here.
        prepareFolder(getDirectoryTmp(), false);
    }

    public PlayerStateType getState() {
        return mState;
    }

    /**
     * Returns true only when playback actually started; it returns false when the recorder is not
     * OFF or when an IOException occurs, and in the latter case the state ends as OFF.
     */
    public synchronized boolean audioRecorderPlay(Attachment attachment) {
        if (mState != PlayerStateType.OFF) {
            return false;
        }
        boolean recordingStarted = false;
        try {
            mAudioPlayer = new MediaPlayer();
            mAudioPlayer.setDataSource(attachment.getRealPath());
            // When playback ends on its own, the listener releases the player and returns the
            // state to OFF.
            mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    cleanUp(null);
                }
            });
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            recordingStarted = true;
            setState(PlayerStateType.PLAYING);
        } catch (IOException e) {
            cleanUp(e.toString());
        }
        return recordingStarted;
    }

    public synchronized boolean audioRecorderRecord() {
        if (mState != PlayerStateType.OFF) {
            return false;
        }
        boolean recordingStarted = false;
        // Names are unique only to the second, e.g. timestamp 1700000000 gives
        // "REC_1700000000.m4a".
        long timestamp = System.currentTimeMillis() / 1000;
        mLastFile = new File(getDirectoryTmp(), String.format(Locale.US, "%s%d.%s", C_FILE_BASE_NAME, timestamp, C_FILE_EXTENSION));

        mAudioRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder and output
        // file, all before prepare.
        mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mAudioRecorder.setOutputFile(mLastFile.getAbsolutePath());

        try {
            mAudioRecorder.prepare();
            mAudioRecorder.start();
            recordingStarted = true;
            setState(PlayerStateType.RECORDING);
        } catch (Exception e) {
            cleanUp(e.toString());
        }
        return recordingStarted;
    }

    /**
     * Keeps the recorded file and reports it to the delegate.
     */
    public synchronized void audioRecorderStop() {
        processStop(false);
    }

    /**
     * The delegate is told about the file first, and only then is the file deleted.
     */
    public synchronized void audioRecorderCancel() {
        processStop(true);
    }

    /**
     * Copies, and does not move, the attachment into the story's documents folder under the same
     * file name. Returns the copy's absolute path, or null if the source is missing, the folder
     * cannot be made, or the copy throws.
     */
    public synchronized String audioRecorderMoveToDocuments(Attachment attachment, MyStory myStory) {
        String path = null;
        File sourceFile = new File(attachment.getRealPath());
        if (!sourceFile.exists()) {
            return path;
        }
        File newFolder = getDirectoryForMyStory(myStory);
        File newFile;
        String absolutePath = sourceFile.getAbsolutePath();
        // Takes the text after the last '/', e.g. "/tmp/AudioRecMyStory/REC_5.m4a" gives
        // "REC_5.m4a".
        String filename = absolutePath.substring(absolutePath.lastIndexOf('/') + 1, absolutePath.length());
        newFile = new File(newFolder, filename);
        if (!prepareFolder(newFolder, false)) {
            return path;
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(newFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            path = newFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(e);
        } finally {
            try {
                if (source != null)
                    source.close();
                if (destination != null)
                    destination.close();
            } catch (IOException e) {
                Log.e(e);
            }
        }

        return path;
    }


    /*
    Utility routines
     */

    public static boolean isAudioRec(String filename) {
        String ext = getFileExt(filename);
        return ext.equalsIgnoreCase(C_FILE_EXTENSION) && filename.contains(C_FILE_BASE_NAME);
    }

    /**
     * With no dot, lastIndexOf gives -1, so the whole string is returned.
     */
    private static String getFileExt(String file) {
        return file.substring(file.lastIndexOf(".") + 1);
    }

    /**
     * Stop and release are in separate try blocks, so a stop that throws (for example, right after
     * start) still lets reset and release run. The method always ends in OFF and notifies the
     * delegate.
     */
    private void cleanUp(String error) {
        if (mAudioRecorder != null) {
            try {
                mAudioRecorder.stop();
            } catch(Exception ignored) {
            }
            try {
                mAudioRecorder.reset();
                mAudioRecorder.release();
            } catch(Exception ignored) {
            }
            mAudioRecorder = null;
        }
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.stop();
            } catch(Exception ignored) {
            }
            try {
                mAudioPlayer.reset();
                mAudioPlayer.release();
            } catch(Exception ignored) {
            }
            mAudioPlayer = null;
        }
        if (error != null) {
            Log.e(TAG, error);
        }
        setState(PlayerStateType.OFF);
    }

    private void processStop(boolean delete) {
        switch (mState) {
            // Any unknown state falls through to the OFF case and does nothing.
            default:
            case OFF:
                break;
            case PLAYING:
                cleanUp(null);
                break;
            case RECORDING:
                cleanUp(null);
                if (mDelegate != null) {
                    mDelegate.onRecorderRecordSuccess(mLastFile);
                }
                if (delete && mLastFile != null) {
                    deleteFile(mLastFile);
                }
                break;
        }
    }

    private void setState(PlayerStateType state) {
        mState = state;
        if (mDelegate != null) {
            mDelegate.onRecorderStateChanged(state);
        }
    }

    private File getDirectoryTmp() {
        File documents = Utility.getDirectoryTmp();
        return new File(documents, mParentType == PlayerParentType.MY_WIRE ? C_FILE_BASE_PATH_WIRE : C_FILE_BASE_PATH_STORY);
    }

    /**
     * Example: MY_WIRE with id 7 gives <documents>/AudioRecMyWire/MyWire_7.
     */
    private File getDirectoryForMyStory(MyStory myStory) {
        File documents = Utility.getDirectoryDocuments();
        File basePath = new File(documents, mParentType == PlayerParentType.MY_WIRE ? C_FILE_BASE_PATH_WIRE : C_FILE_BASE_PATH_STORY);
        return new File(basePath, String.format(Locale.US, mParentType == PlayerParentType.MY_WIRE ? C_FILE_FOLDER_WIRE : C_FILE_FOLDER_STORY, myStory.getId()));
    }

    /**
     * Returns true if the folder already exists or mkdirs created it; when empty is true, its
     * direct contents are deleted first.
     */
    private boolean prepareFolder(File folder, boolean empty) {
        if (empty) {
            deleteFolderContent(folder);
        }
        boolean success = folder.exists();
        if (!success) {
            success = folder.mkdirs();
        }
        return success;
    }

    /**
     * Deletes direct children only; a non-empty subfolder fails to delete and is logged.
     */
    private void deleteFolderContent(File folder) {
        if (!folder.exists() || !folder.isDirectory()) {
            return;
        }
        String[] fileNames = folder.list();
        for (String fileName : fileNames) {
            File file = new File(folder, fileName);
            if (!file.delete()) {
                Log.e(TAG, "Failed to remove file:" + fileName);
            }
        }
    }

    /**
     * Returns false both when the file is absent and when deletion fails.
     */
    private boolean deleteFile(File file) {
        boolean result = false;
        if (file.exists()) {
            result = file.delete();
            if (!result) {
                Log.e(TAG, "Failed to remove file:" + file);
            }
        }
        return result;
    }
}
