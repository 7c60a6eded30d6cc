package com.obreno.web.action;

import android.database.Cursor;

import com.obreno.database.DictionaryStore;
import com.obreno.web.HttpRequester;
import com.obreno.web.ServerUrl;
import com.obreno.web.model.BaseResponse;
import com.obreno.web.model.Task;
import com.obreno.web.model.TasksBunchRequest;
import com.obreno.web.model.TasksBunchResponse;
import com.obreno.web.model.TasksObtainedResponse;
import com.obreno.web.model.TransactionRequest;
import com.obreno.web.model.TransactionResponse;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncRequest extends SpringAndroidSpiceRequest {
 private static final int PAGE_SIZE = 50;
 private final DictionaryStore store;
 private final String login;
 private final String password;

 public SyncRequest(DictionaryStore store, String login, String password) {
  super(BaseResponse.class);
  this.store = store;
  this.login = login;
  this.password = password;
 }

 private <T extends TransactionRequest> T credentials(T request, String tranId) {
  request.setUserName(login);
  request.setPassword(password);
  request.setTranId(tranId);
  return request;
 }

 /**
  * The TASKS rows of this user and the ownerless ones, as the cursor of getTasksCursor gives them:
  * FirstW, SecondW, Command, TableID, r_obj_id, type, _id, OwnerLogin. A top-level dictionary has
  * no r_obj_id; it goes out as "" because the receiving device reads RObjId without a null check.
  */
 private List<Task> readLocalTasks() {
  ArrayList<Task> tasks = new ArrayList<>();
  Cursor cursor = store.getTasksCursor();
  try {
   while (!cursor.isAfterLast()) {
    Task task = new Task();
    task.setFirstWord(cursor.getString(0));
    task.setSecondWord(cursor.getString(1));
    task.setCommand(cursor.getString(2));
    task.setId(cursor.getString(3));
    task.setRObjId(cursor.isNull(4) ? "" : cursor.getString(4));
    task.setObjType(cursor.getInt(5));
    task.setOwnerLogin(cursor.getString(7));
    tasks.add(task);
    cursor.moveToNext();
   }
  } finally {
   cursor.close();
  }
  return Task.filterByOwner(tasks);
 }

 /**
  * Two-way sync under one server transaction (/actions/sync/begin): the tasks that the user's
  * other devices left on the server are paged in (/actions/sync/gettasks) and applied, this
  * device's tasks are sent (/actions/sync/sendtasks), and the commit (/actions/sync/commit) makes
  * them the server's. The local tasks are removed only after the commit is accepted. The first
  * reply whose State is not 200 is returned as it is.
  */
 private BaseResponse sync() throws IOException {
  TransactionResponse opened = HttpRequester.postJson(ServerUrl.buildUrl("/actions/sync/begin"),
    credentials(new TransactionRequest(), null), TransactionResponse.class);
  if (opened.getState() != 200)
   return opened;
  String tranId = opened.getTranId();

  List<Task> serverTasks = new ArrayList<>();
  TasksBunchResponse page;
  do {
   TasksObtainedResponse next = new TasksObtainedResponse();
   next.setUserName(login);
   next.setPassword(password);
   next.setDeviceId(store.getDeviceId());
   next.setTranId(tranId);
   next.setTasksObtained(serverTasks.size());
   next.setGetQuantity(PAGE_SIZE);
   page = HttpRequester.postJson(ServerUrl.buildUrl("/actions/sync/gettasks"), next, TasksBunchResponse.class);
   if (page.getState() != 200)
    return page;
   serverTasks.addAll(page.getTasksBunch());
  } while (page.getIsLast().toLowerCase().equals("false"));
  store.applyServerTasks(serverTasks);

  TasksBunchRequest bunch = credentials(new TasksBunchRequest(), tranId);
  bunch.setTasksBunch(readLocalTasks());
  TransactionResponse sent = HttpRequester.postJson(ServerUrl.buildUrl("/actions/sync/sendtasks"), bunch,
    TransactionResponse.class);
  if (sent.getState() != 200)
   return sent;

  TransactionResponse committed = HttpRequester.postJson(ServerUrl.buildUrl("/actions/sync/commit"),
    credentials(new TransactionRequest(), tranId), TransactionResponse.class);
  if (committed.getState() == 200)
   store.deleteTasks(login);
  return committed;
 }

 @Override
 public Object loadDataFromNetwork() throws IOException {
  return execute();
 }

 public BaseResponse execute() throws IOException {
  return sync();
 }
}
