/*
 * Downloads a dictionary's audio file map from /actions/getfilemap page by page, collecting every
 * Review in one list. Once a page reports IsLast "true", saveRecords stores each review's words as
 * audio entries in the shared DictionaryStore inside a nested transaction, and the list is
 * attached to the matching store dictionary. After paging, the returned response's records are
 * replaced by the full accumulated list.
 */
package com.obreno.web.action;

import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.Review;
import com.obreno.dictionary.WordSummary;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.StoreInternetManager;
import com.obreno.web.model.DictionaryRecordsRequest;
import com.obreno.web.model.FileMapResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.util.ArrayList;

public class GetFileMapAction extends SpringAndroidSpiceRequest {
 /**
  * Static, so every instance shares one store; each constructor call reassigns it.
  */
 private static DictionaryStore store;
 private ArrayList<Review> reviews;
 private DictionaryRecordsRequest currentRequest;
 private DictionaryRecordsRequest firstRequest;
 private FileMapResponse lastResponse;

 public GetFileMapAction(DictionaryRecordsRequest firstRequest) {
  super(FileMapResponse.class);
  reviews = new ArrayList<>();
  store = DictionaryStore.getInstance();
  this.firstRequest = firstRequest;
 }

 private  void saveFileMap(DictionaryStore store, Review review) {
  // Every word of a review is added as audio under the review's id.
  for(WordSummary word: review.getItems()) {
   store.addAudio(review.getId(), word, false);
  }
 }

 private void collectRecords(FileMapResponse response) {
  for(Review record: response.getRecords())
   reviews.add(record);
 }

 private static synchronized void saveRecords(ArrayList<Review> records, GetFileMapAction action) {
  store.beginNestedTransaction();
  // The finally closes the nested transaction even if an insert throws.
  try {
   for (Review review : records)
    action.saveFileMap(store, review);
  } finally {
   store.endNestedTransaction();
  }
 }

 private FileMapResponse fetchAll() throws IOException {
  lastResponse = HttpRequester.postJson(ServerUrl.buildUrl("/actions/getfilemap"), firstRequest,
                  FileMapResponse.class);

  if(lastResponse == null ||
    lastResponse.getState() != 200 ||
    lastResponse.getIsLast().toLowerCase() == "true" )
   return lastResponse;

  collectRecords(lastResponse);
  currentRequest = firstRequest;

  while(lastResponse.getIsLast().toLowerCase().equals("false")){
   DictionaryRecordsRequest previousRequest = currentRequest;
   // The offset grows by the records just received: starting from RecordsObtained 0, a first page
   // of 15 reviews makes the next request's RecordsObtained 15, and another 15 makes it 30.
   currentRequest = new DictionaryRecordsRequest(previousRequest, lastResponse.getRecords().size());

   lastResponse = HttpRequester.postJson(ServerUrl.buildUrl("/actions/getfilemap"), currentRequest,
                   FileMapResponse.class);
   collectRecords(lastResponse);
  }
  // Reviews are saved and attached to the store's dictionary entry only when the final page says
  // "true". A failed save fails the request; a failure to attach still lets the response be
  // returned.
  if(lastResponse.getIsLast().toLowerCase().equals("true")) {
   saveRecords(reviews, this);
   try {
    StoreInternetManager.getInstance().findDictionaryById(firstRequest.getDictionaryId()).setReviews(reviews);
   } catch (Exception e) {
   }
   }
  // Replaces the page's own records with everything gathered, so callers see all pages at once.
  lastResponse.setRecords(reviews);
  return lastResponse;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public FileMapResponse execute() throws IOException {
  return fetchAll();
 }
}
