package ee.brivono.framework.mobile.net;

/**
 * An anonymous support comment handed to the native layer. onChanged(false) reports that the
 * request was created, onChanged(true) that it failed.
 */
public interface FeedbackData extends BoolListener {

    String getEmail();

    String getExternalId();

    String getNameIdentifier();

    String getPhotoPath();

    boolean isCompressionEnabled();

    String getSubject();

    String getDescription();

    String getPrimaryTag();

    String getSecondaryTag();

    String getTertiaryTag();
}
