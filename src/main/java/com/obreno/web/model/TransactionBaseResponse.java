/*
 * Shared parent of transaction responses, adding nothing to BaseResponse.
 */
package com.obreno.web.model;

public class TransactionBaseResponse extends BaseResponse{

	public TransactionBaseResponse() {
		super();
	}
}
