/*
 * Transaction response adding the TranId key to BaseResponse's error and state fields, with
 * unknown keys skipped.
 */
package com.obreno.web.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionResponse extends TransactionBaseResponse {
	/**
	 * Null when the reply has no TranId.
	 */
	@JsonProperty(value = "TranId")
	private String TranId;

	public TransactionResponse() {
		super();
	}

	public String getTranId() {
		return TranId;
	}

	public void setTranId(String tranId) {
		TranId = tranId;
	}

}
