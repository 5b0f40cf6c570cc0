/*
 * Empty base class that response types such as UploadCamTalkResp extend.
 */
package com.easemob.user.net;

public class BaseResponse {
}
