/*
 * IOException base type for request failures; ServerException extends it to carry a status code.
 */
package com.ss.android.ugc.aweme.feature.net;

import java.io.IOException;

public class ApiException extends IOException {

}
