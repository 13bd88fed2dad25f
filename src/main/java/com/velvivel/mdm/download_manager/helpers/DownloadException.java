package com.velvivel.mdm.download_manager.helpers;

/**
 * Why a download stopped. Each kind has its own code; toString gives "code-message", the form the
 * Downloads table keeps in failureCause and Downloader reads back by splitting on "-".
 */
public class DownloadException extends Exception {

    public final int errorCode;

    public DownloadException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + "-" + getMessage();
    }

    /** The same file is already being downloaded. */
    public static class Duplicate extends DownloadException {
        public Duplicate() {
            super("Download already exists", 4352);
        }
    }

    public static class Other extends DownloadException {
        public Other(String message, int errorCode) {
            super(message, errorCode);
        }
    }

    public static class ChecksumVerificationFailed extends DownloadException {
        public ChecksumVerificationFailed() {
            super("Checksum verification failed", 4354);
        }
    }

    public static class Permission extends DownloadException {
        public Permission() {
            super("Storage permission denied", 4355);
        }
    }

    public static class Cancelled extends DownloadException {
        public Cancelled() {
            super("Download cancelled", 4356);
        }
    }

    public static class NetworkFailure extends DownloadException {
        public NetworkFailure() {
            this("");
        }

        public NetworkFailure(String message) {
            super(message, 4357);
        }
    }

    public static class MalformedUrl extends DownloadException {
        public MalformedUrl() {
            super("Malformed url", 4358);
        }
    }

    public static class InsufficientStorage extends DownloadException {
        public InsufficientStorage() {
            super("Insufficient storage", 4359);
        }
    }

    public static class RetryExhaust extends DownloadException {
        public RetryExhaust() {
            super("Retry limit reached", 4360);
        }
    }

    public static class Unknown extends DownloadException {
        public Unknown(String message) {
            super(message, 4361);
        }
    }
}
