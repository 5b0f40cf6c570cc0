/*
 * Holds a list of CamTalk uid strings in one public field.
 */
package com.easemob.user.net;

import java.util.ArrayList;

/**
 * CamTalkId
 */
public class CamTalkUids {

    public ArrayList<String> camTalkUids;
}
