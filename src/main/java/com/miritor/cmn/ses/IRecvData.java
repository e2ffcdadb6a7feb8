/*
 * Marker for session messages built by parsing received bytes.
 */
package com.miritor.cmn.ses;

public interface IRecvData extends ISesData{}
