// Stand-in for the urlhttp helper library's RealResponse (no registry serves that library): the
// body of a successful response, read by CallBackUtil.onParseResponse.
package com.yukon.apkeditorloader.urlhttp;

import java.io.InputStream;

public class RealResponse {
    public InputStream inputStream;
}
