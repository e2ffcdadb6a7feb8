/*
 * Integer result codes: NONE (-1) is distinct from SUCCESS (0). CALL_BUSY and CALL_BUSY_OLD hold
 * different values.
 */
package com.miritor.cmn;

public interface Errors {
    int NONE = -1;

    int SUCCESS = 0;
    int FAIL = 1;

    int SERVER_ERR = 9998;
    int SES_TIMEOUT = 9997;
    int ETC_ERR = 9999;

    // SES 관련 에러
    int WRONG_PARAM = 1000;
    int NO_FDR_FRIEND = 1003;
    int LIMIT_REQ_AUTH_NO = 1008; // 인증번호 요청이 너무 자주 옴

    int CALLE_R_REGISTER_FAIL = 91;
    int CALLE_E_REGISTER_FAIL = 92;


    int CALL_BUSY = -3;
    int CALL_BUSY_OLD = 3;
}
