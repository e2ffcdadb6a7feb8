/*
 * Intent extra keys shared by senders and receivers. Each value is the literal key string, and the
 * case differs between keys, so callers must use the constants rather than retyping the strings.
 */
package com.miritor.cmn;

public interface Extras {
    String CHANGE_TAB = "CHANGE_TAB";
    String IN_CALL_FLAG_ID = "IN_CALL_FLAG_ID";
    String MAIN_TAB_IDX = "MAIN_TAB_IDX";
    String AUTH_NUMBER = "AUTH_NUMBER";
    String FOR_REGIST = "FOR_REGIST";
    String COUNTRY_CODE = "COUNTRY_CODE";
    String CALL_NUMBER = "CALL_NUMBER";
    String INCOMING = "INCOMING";
    String RECENT = "RECENT";
    String CALLEE_FDR_ID = "CALLEE_FDR_ID";
    String MSG_TYPE = "msg_type";
    String MSG_ATTACH = "msg_attach";
    String MSG_ID = "msg_id";
    String MSG_TITLE = "msg_title";
    String MSG_CONTENT = "msg_content";
    String MENU_ID = "MENU_ID";
    String SELECTED_ONE_FDR_ID = "selected_one_fdr_id";
    String SELECTED_ONE_ID_PAIR = "selected_one_id_pair";
    String SELECTED_FDR_IDS = "selected_fdr_ids";
    String CHAT_ROOM_ID = "chat_room_id";
    String TITLEBAR_MAIN_BUTTON_IDX = "TITLEBAR_MAIN_BUTTON_IDX";
    String C2DM = "c2dm";

}
