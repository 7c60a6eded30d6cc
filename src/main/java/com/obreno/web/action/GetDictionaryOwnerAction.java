/*
 * For each given group, in list order, asks /actions/getdictionaryowner for its owner with one
 * request per group, then writes the group back through updateGroupSynced. The reply's owner is
 * applied only when the group has none yet, lowercased. fetchAll returns null in every case, so
 * callers see only the database updates.
 */
package com.obreno.web.action;

import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.DictionaryIdRequest;
import com.obreno.web.model.DictionaryOwnerResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.util.List;

public class GetDictionaryOwnerAction extends SpringAndroidSpiceRequest {
 List<WordItem> entries;
 private final DictionaryStore database;

 public GetDictionaryOwnerAction(List<WordItem> entries) {
  super(DictionaryOwnerResponse.class);
  this.database = DictionaryStore.getInstance();
  this.entries = entries;
 }

 /**
  * A missing reply or UserId is treated as an empty string before it is applied.
  */
 private void applyOwner(DictionaryStore database, DictionaryOwnerResponse response, WordItem group) {
  String userId = response == null ? null : response.getUserId();
  if(userId == null) userId = "";
  applyOwner(database, userId, group);
 }

 private void applyOwner(DictionaryStore database, String userId, WordItem group) {
  // An existing owner is kept; only an empty one takes the lowercased reply, e.g. UserId "Owner7"
  // gives "owner7". The group is written back either way, even when the reply was missing.
  if(group.ownerLogin.length() == 0) group.ownerLogin = userId.toLowerCase();
  database.updateGroupSynced(group);
 }

 private DictionaryOwnerResponse fetchAll() throws IOException {
  DictionaryOwnerResponse response = null;
  for(WordItem group: entries) {
   DictionaryIdRequest request = new DictionaryIdRequest(group.id);
   // An IOException here stops the loop; groups earlier in the list have already been written.
   response = HttpRequester.postJson(ServerUrl.buildUrl("/actions/getdictionaryowner"), request, DictionaryOwnerResponse.class);
   applyOwner(this.database, response, group);
  }
  return null;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public DictionaryOwnerResponse execute() throws IOException {
  return fetchAll();
 }
}
