package com.lge.upnp2.dcp.ra.racmn;

/**
 * Result of the remote access operations; the RA_RATA_* values are the tunnel's errors.
 */
public enum RA_STATUS {
	/**
	 * RA_OK is the success result; every other value names a kind of failure.
	 */
	RA_OK,
	RA_NOT_OK,
	RA_INVALID_PARAMS,
	RA_ACTION_FAILED,
	RA_NOT_SUPPORTED,
	RA_RATA_ERR,
	RA_RATA_NETWORK_ERR,
	RA_RATA_ESS_UNKNOWN_ERR,
	RA_RATA_ESS_INVALID_PARAMS,
	RA_RATA_ESS_LCH_ALDY_EXIST,
	RA_RATA_ESS_SVR_ERR,
	RA_RATA_ESS_NO_BUDY,
	RA_RATA_ESS_LCH_ERR,
	RA_RATA_ESS_MISMATCH_AUTH
}
