package com.crashlytics.android.answers;

/**
 * Stand-in for the analytics service's content-view event: it only holds its name and type.
 */
public class ContentViewEvent {
    private String contentName;
    private String contentType;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public String toString() {
        return "contentView name=" + contentName + " type=" + contentType;
    }
}
