/*
 * Response with no fields beyond BaseResponse's ErrorMessage and State.
 */
package com.obreno.web.model;

public class SyncResponse extends BaseResponse {
}
