/*
 * Downloads one dictionary from /actions/getdictionary page by page and writes its words and
 * groups into DictionaryStore only after the server marks a page as last. fetchAll sends each
 * request, collectRecords buffers every page's records in pendingRecords, and saveRecords inserts
 * the whole buffer inside one nested transaction. The store sits in a static field shared by all
 * instances, and saveRecords locks the class, so saves from concurrent downloads run one after
 * another.
 */
package com.obreno.web.action;

import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.Package;
import com.obreno.dictionary.WordItem;
import com.obreno.utils.AppSettings;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.GetWordsRequest;
import com.obreno.web.model.PagedRecordsResponse;
import com.obreno.web.model.WordRecord;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.util.ArrayList;

public class GetDictionaryAction extends SpringAndroidSpiceRequest {
 private static int counter = 0;
 private static DictionaryStore store;
 /**
  * Records from every page fetched so far; nothing reaches the database until the last page.
  */
 private ArrayList<WordRecord> pendingRecords;
 private GetWordsRequest currentRequest;
 private GetWordsRequest firstRequest;
 private PagedRecordsResponse lastResponse;
 /**
  * Package metadata copied into every group row.
  */
 private Package dictionaryInfo;

 public GetDictionaryAction(GetWordsRequest firstRequest, Package dictionaryInfo) {
  super(PagedRecordsResponse.class);
  pendingRecords = new ArrayList<>();
  store = DictionaryStore.getInstance();
  this.firstRequest = firstRequest;
  this.dictionaryInfo = dictionaryInfo;
 }

 /**
  * Records of type 1 become words and any other type becomes a group. Ids get "@" plus the current
  * login lowercased appended, e.g. local id 7 for login User1 gives "7@user1".
  */
 private  void addRecordToDatabase(DictionaryStore store, WordRecord record) {
  if (record.getObjType() == 1) { // это слово
   LanguageItem word = new LanguageItem(
    record.getLocalId() + "@" + AppSettings.getCredentials().getLogin().toLowerCase(),
    record.getFirstWord(),
    record.getSecondWord(),
    record.getTranscription(),
    record.getRObjId() + "@" + AppSettings.getCredentials().getLogin().toLowerCase(),
    "yes"
    );

   store.insertWord(word);
  } else {  // это группа
   // Unlike a word's, a group's RObjId becomes "" when null or empty instead of taking the login
   // suffix; the login itself is stored unsuffixed.
   WordItem group = new WordItem(
    record.getLocalId() + "@" + AppSettings.getCredentials().getLogin().toLowerCase(),
    record.getFirstWord(),
    (record.getRObjId() == null || record.getRObjId().equals("")) ? "" : record.getRObjId() + "@" + AppSettings.getCredentials().getLogin().toLowerCase(),
    "yes",
    AppSettings.getCredentials().getLogin(),
    dictionaryInfo.getFirstLanguage(),
    dictionaryInfo.getSecondLanguage(),
    dictionaryInfo.getWordCount(),
    dictionaryInfo.getHasAudio(),
    dictionaryInfo.getVersion(),
    dictionaryInfo.getAudioSize(),
    record.getSortOrder()
   );
   store.insertGroup(group);
  }
 }

 private void collectRecords(PagedRecordsResponse response) {
  for(WordRecord record: response.getRecords())
   pendingRecords.add(record);
 }

 private static synchronized void saveRecords(ArrayList<WordRecord> records, GetDictionaryAction action) {
  store.beginNestedTransaction();
  for(WordRecord record: records)
   action.addRecordToDatabase(store, record);
  store.endNestedTransaction();
 }

 private PagedRecordsResponse fetchAll() throws IOException {
  lastResponse = HttpRequester.postJson(ServerUrl.buildUrl("/actions/getdictionary"), firstRequest,
    PagedRecordsResponse.class);

  // Returns early without storing anything when there is no reply or the state is not 200, here
  // and for every later page.
  if(lastResponse == null ||
    lastResponse.getState() != 200 ||
    lastResponse.getIsLast().toLowerCase() == "true" )
   return lastResponse;

  // The first page is buffered here because the loop only fetches later pages.
  collectRecords(lastResponse);
  currentRequest = firstRequest;

  while(lastResponse.getIsLast().toLowerCase().equals("false")){
   GetWordsRequest previousRequest = currentRequest;
   // Built from the previous request and this page's record count, e.g. a 15-record page passes
   // 15.
   currentRequest = new GetWordsRequest(previousRequest, lastResponse.getRecords().size());

   lastResponse = HttpRequester.postJson(ServerUrl.buildUrl("/actions/getdictionary"), currentRequest,
     PagedRecordsResponse.class);
   // A failed later page returns that response and drops every buffered record, including earlier
   // pages.
   if(lastResponse == null || lastResponse.getState() != 200)
    return lastResponse;
   collectRecords(lastResponse);
  }

  // The loop exits on any flag other than "false"; only "true" leads to the save.
  if(lastResponse.getIsLast().toLowerCase().equals("true"))
    saveRecords(pendingRecords, this);

  return lastResponse;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public PagedRecordsResponse execute() throws IOException {
  return fetchAll();
 }
}
