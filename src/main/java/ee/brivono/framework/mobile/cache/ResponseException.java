/*
 * An IOException subtype that adds no fields or behaviour.
 */
package ee.brivono.framework.mobile.cache;

import java.io.IOException;

public class ResponseException extends IOException {
}
