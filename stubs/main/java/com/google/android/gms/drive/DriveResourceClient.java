/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DriveResourceClient {
    /** The files held by this stand-in, shared by every client of the process. */
    static final List<Metadata> FILES = new ArrayList<>();
    private static final DriveFolder ROOT = new DriveFolder();

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(ROOT);
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(new byte[0]));
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        Metadata metadata = new Metadata(changeSet, contents.getBytes());
        synchronized (FILES) {
            FILES.add(metadata);
        }
        return Tasks.forResult(metadata.getDriveId().asDriveFile());
    }

    public Task<MetadataBuffer> query(Query query) {
        List<Metadata> found = new ArrayList<>();
        synchronized (FILES) {
            for (Metadata m : FILES) {
                if (query.matches(m)) {
                    found.add(m);
                }
            }
        }
        return Tasks.forResult(new MetadataBuffer(found));
    }

    public Task<Void> delete(DriveFile file) {
        synchronized (FILES) {
            if (!FILES.remove(file.getMetadata())) {
                return Tasks.forException(new IllegalArgumentException("no such file: " + file.getDriveId()));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        Metadata m = file.getMetadata();
        if (m == null) {
            return Tasks.forException(new IllegalArgumentException("no such file: " + file.getDriveId()));
        }
        return Tasks.forResult(new DriveContents(m.getBytes()));
    }

    public Task<Void> discardContents(DriveContents contents) {
        return Tasks.forResult(null);
    }
}
