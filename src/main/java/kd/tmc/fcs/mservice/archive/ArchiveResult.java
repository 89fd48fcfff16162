/*
 * Outcome of archiving one setting: the setting ID, a status code and a message. All fields are
 * final.
 */
package kd.tmc.fcs.mservice.archive;

/**
 * 一个归档设置的归档结果。
 */
public class ArchiveResult {

    private final Long archiveSettingId;

    private final int statusCode;

    /**
     * ArchiveServiceImpl leaves this null on success and sets it to the exception message on
     * failure.
     */
    private final String message;

    public ArchiveResult(Long archiveSettingId, int statusCode, String message) {
        this.archiveSettingId = archiveSettingId;
        this.statusCode = statusCode;
        this.message = message;
    }

    public Long getArchiveSettingId() {
        return archiveSettingId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
