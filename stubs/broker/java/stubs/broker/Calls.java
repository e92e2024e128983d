// Stand-in for the document server ("broker"): the JSON methods of the stand-in in Broker.java.
// Not the real server; replies follow the app's own parsers (its services/ and types/ packages).
package stubs.broker;

import static stubs.broker.Broker.contains;
import static stubs.broker.Broker.esc;
import static stubs.broker.Broker.fail;
import static stubs.broker.Broker.find;
import static stubs.broker.Broker.need;
import static stubs.broker.Broker.obj;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** The JSON methods. Broker calls them while holding its monitor. */
final class Calls {
    private static final int WORKFLOW = 1, CUSTOM_QUERIES = 2, NEW_FORM = 64, UPLOAD = 256;
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Broker broker;

    Calls(Broker broker) {
        this.broker = broker;
    }

    /** Answers one method; null for an unknown one. */
    JSONObject call(String m, JSONObject in, HttpExchange ex) throws JSONException {
        switch (m) {
            case "Connect":
                return connect(in, ex);
            case "Disconnect":
                endSession(in.optString("guid"));
                return obj("bIsConnected", false);
            case "TestConnection": {
                boolean idp = broker.setting("idpLogin");
                return obj("IdPLoginUrl", idp ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/IdP/Login" : "",
                        "IdPSystemType", idp ? settings().optString("idpSystemType", "SAML") : null);
            }
            case "GetStartupInfo":
                return obj("InstitutionalDatabase", settings().optBoolean("institutionalDatabase"),
                        "HasMultipleDatasources", settings().getJSONArray("datasources").length() > 1);
            default:
                JSONObject s = session(in.optString("guid"));
                if (s.optBoolean("MustChangePassword") && !m.equals("ChangePassword") && !m.equals("RefreshConnection")) {
                    throw fail("Your password has expired. Change it before going on.");
                }
                return run(m, in, s, find(arr("users"), "Id", s.getLong("UserId")));
        }
    }

    private JSONObject run(String m, JSONObject in, JSONObject s, JSONObject u) throws JSONException {
        switch (m) {
            case "RefreshConnection":
                return new JSONObject();
            case "ChangePassword": {
                String next = in.optString("newPass");
                if (!u.getString("Password").equals(in.optString("pw"))) {
                    throw fail("The current password is incorrect.");
                }
                if (next.isEmpty() || next.equals(u.getString("Password"))) {
                    throw fail("The new password must not be empty or the same as the old one.");
                }
                u.put("Password", next);
                u.remove("Expired");
                s.put("MustChangePassword", false);
                return new JSONObject();
            }

            // ---- workflow
            case "GetQueuesAndDocuments":
            case "GetAllQueuesAndDocuments": {
                module(u, WORKFLOW, "Workflow");
                long qId = in.optLong("qId", -1);
                JSONArray qs = new JSONArray();
                JSONArray lcs = arr("lifecycles");
                for (int i = 0; i < lcs.length(); i++) {
                    JSONArray queues = lcs.getJSONObject(i).getJSONArray("Queues");
                    for (int j = 0; j < queues.length(); j++) {
                        JSONObject q = queues.getJSONObject(j);
                        if (qId <= 0 || q.getLong("Id") == qId) {
                            qs.put(queueJson(q, lcs.getJSONObject(i).getString("Name"), u, in.optInt("docLimit")));
                        }
                    }
                }
                return obj("Qs", qs);
            }
            case "GetDocuments":
            case "GetAllDocuments": {
                module(u, WORKFLOW, "Workflow");
                JSONArray docs = new JSONArray();
                for (JSONObject q : queues()) {
                    if (m.equals("GetAllDocuments") || q.getLong("Id") == in.getLong("qId")) {
                        for (JSONObject item : visible(q, u)) {
                            docs.put(docItem(doc(item.getLong("DocId")), q.getLong("Id"), null));
                        }
                    }
                }
                return obj("Docs", docs);
            }
            case "GetFilteredDocuments":
                module(u, WORKFLOW, "Workflow");
                return filteredDocuments(in, u);
            case "GetFilters": {
                long qId = queue(in.getLong("qId")).getLong("Id");
                JSONArray out = new JSONArray();
                JSONArray filters = arr("filters");
                for (int i = 0; i < filters.length(); i++) {
                    if (contains(filters.getJSONObject(i).optJSONArray("Queues"), qId)) {
                        out.put(fullQuery(filters.getJSONObject(i)));
                    }
                }
                return obj("Filters", out);
            }
            case "GetLoadBalanceMembers": {
                JSONObject q = queue(in.getLong("qId"));
                if (!q.optBoolean("CanGetOthersInbox")) {
                    throw fail("Queue " + q.getString("Name") + " is not load balanced.");
                }
                JSONArray out = new JSONArray();
                for (JSONObject member : members(q)) {
                    out.put(obj("m_Item1", member.getLong("Id"), "m_Item2", member.getString("UserName")));
                }
                return obj("LoadBalanceMembers", out);
            }
            case "GetTasks": {
                JSONObject q = queue(in.getLong("qId"));
                need(find(q.getJSONArray("Documents"), "DocId", in.getLong("docId")),
                        "Document " + in.getLong("docId") + " is not in queue " + q.getString("Name") + ".");
                JSONArray out = new JSONArray();
                JSONArray tasks = arr("tasks");
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject t = tasks.getJSONObject(i);
                    if (contains(t.getJSONArray("Queues"), q.getLong("Id"))) {
                        out.put(obj("Id", t.getLong("Id"), "Name", t.getString("Name")));
                    }
                }
                return obj("Tasks", out);
            }
            case "ExecuteTask":
                return obj("TaskInfo", executeTask(in, s, u));
            case "ResumeTask":
                return obj("TaskInfo", resumeTask(in, s, u));
            case "AbortTask": {
                JSONObject suspended = s.optJSONObject("Suspended");
                if (suspended != null) {
                    s.remove("Suspended");
                    removeLocks(in.optLong("lockedDocId", suspended.getLong("DocId")), 2, 0, s.getString("Guid"));
                }
                return new JSONObject();
            }

            // ---- locks
            case "AcquireDocumentLock": {
                long docId = doc(in.getLong("docId")).getLong("Id");
                JSONObject holder = lockHolder(docId, u);
                if (holder != null) {
                    return obj("LockAcquired", false, "LockStatus", 1, "UserWithLock", holder.getString("DisplayName"));
                }
                addLock(docId, in.optLong("lockType", 8), u, s);
                return obj("LockAcquired", true, "LockStatus", 0, "UserWithLock", u.getString("DisplayName"));
            }
            case "ReleaseDocumentLock":
                removeLocks(in.getLong("docId"), in.optLong("lockType", 8), u.getLong("Id"), null);
                return new JSONObject();
            case "Cleanup":
                removeLocks(in.getLong("docId"), -1, 0, s.getString("Guid"));
                return new JSONObject();

            // ---- documents and pages
            case "GetDocument": {
                JSONObject doc = doc(in.getLong("docId"));
                long qId = in.optLong("qId");
                boolean inQueue = false;
                for (JSONObject q : queues()) {
                    inQueue |= q.getLong("Id") == qId && find(q.getJSONArray("Documents"), "DocId", doc.getLong("Id")) != null;
                }
                return obj("Doc", docItem(doc, inQueue ? qId : 0, null));
            }
            case "GetDocumentById":
                return obj("Doc", docItem(doc(in.getLong("docId")), 0, null));
            case "GetKeywords":
                return obj("KeywordGroups", keywordGroups(doc(in.getLong("docId"))));
            case "GetRelatedDocuments":
                return obj("Docs", docList(doc(in.getLong("docId")).optJSONArray("Related")));
            case "GetSecondaryDocuments": {
                JSONObject doc = doc(in.getLong("documentId"));
                long flags = in.optLong("flags", 3);
                return obj("relatedDocuments", (flags & 1) != 0 ? docList(doc.optJSONArray("Related")) : null,
                        "crossReferenceDocuments", (flags & 2) != 0 ? docList(doc.optJSONArray("CrossReferences")) : null);
            }
            case "GetViewerProperties": {
                JSONObject doc = doc(in.getLong("docId"));
                return obj("DocId", doc.getLong("Id"), "Name", doc.getString("Name"), "PageCount", doc.getJSONArray("Pages").length());
            }
            case "GetDocumentProperties": {
                JSONObject doc = doc(in.getLong("docId"));
                JSONObject p = page(doc, 0);
                return obj("FileExtension", p.getString("Extension"), "FileTypeID", p.getLong("FileTypeId"),
                        "MimeType", p.getString("MimeType"), "PageCount", doc.getJSONArray("Pages").length());
            }
            case "GetPageData":
            case "GetPartialPageData":
            case "GetScaledPageData":
                return pageData(m, in, s, u);
            case "GetPageBytes": {
                JSONObject stream = need(s.getJSONObject("Streams").optJSONObject(in.optString("fileId")), "Unknown file stream.");
                byte[] data = Base64.getDecoder().decode(stream.getString("Data"));
                int from = Math.min(stream.getInt("Offset"), data.length);
                int to = Math.min(from + in.optInt("byteCount", 49152), data.length);
                stream.put("Offset", to);
                return obj("Data", obj("PageBytes", b64(Arrays.copyOfRange(data, from, to))));
            }
            case "CloseFileStream":
                s.getJSONObject("Streams").remove(in.optString("fileId"));
                return new JSONObject();

            // ---- notes
            case "GetNotes": {
                JSONArray notes = doc(in.getLong("docId")).getJSONArray("Notes");
                JSONArray out = new JSONArray();
                for (int i = 0; i < notes.length(); i++) {
                    out.put(noteJson(notes.getJSONObject(i), u));
                }
                return obj("Notes", out);
            }
            case "GetNoteTypesWithText":
                return obj("NoteTypes", new JSONArray(arr("noteTypes").toString()));
            case "AddNoteToDocument": {
                JSONObject doc = doc(in.getLong("docId"));
                JSONObject type = need(find(arr("noteTypes"), "Id", in.getLong("noteId")), "Note type " + in.getLong("noteId") + " was not found.");
                return obj("Notes", new JSONArray().put(noteJson(addNote(doc, type.getLong("Id"), in.optString("text"), u), u)));
            }
            case "UpdateNoteOnDocument":
            case "DeleteNote": {
                JSONArray notes = doc(in.getLong("docId")).getJSONArray("Notes");
                JSONObject note = need(find(notes, "Id", in.getLong("noteId")), "Note " + in.getLong("noteId") + " was not found on this document.");
                if (!noteJson(note, u).getBoolean("CanModify")) {
                    throw fail("You may not change this note.");
                }
                if (m.equals("DeleteNote")) {
                    notes.remove(indexOf(notes, note));
                } else {
                    note.put("Text", noteText(in.optString("text")));
                }
                return new JSONObject();
            }

            // ---- custom queries
            case "GetCustomQueries":
            case "GetFullCustomQueries": {
                module(u, CUSTOM_QUERIES, "Custom Queries");
                JSONArray out = new JSONArray();
                JSONArray cqs = arr("customQueries");
                for (int i = 0; i < cqs.length(); i++) {
                    JSONObject q = cqs.getJSONObject(i);
                    out.put(m.equals("GetCustomQueries") ? obj("Id", q.getLong("Id"), "Name", q.getString("Name"), "Type", q.optLong("Type")) : fullQuery(q));
                }
                return obj(m.equals("GetCustomQueries") ? "CustomQueries" : "CQs", out);
            }
            case "GetCustomQuery":
                return obj("CQ", fullQuery(customQuery(in, u)));
            case "GetHTMLCustomQuery": {
                JSONObject q = customQuery(in, u);
                String html = formPage(q.getString("Name"), obj("kind", "query", "cqId", q.getLong("Id"), "mobileguid", s.getString("Guid")),
                        keywordTypes(q.optJSONArray("Keywords"), null), q.getString("DateOptions"),
                        "Search", "obandroid://HTMLCustomQueryFinished?userresponse=1", "post");
                return obj("FormBytes", b64(html.getBytes(StandardCharsets.UTF_8)));
            }
            case "ExecuteStandardCustomQuery":
                return obj("Docs", runQuery(customQuery(in, u), in));
            case "ExecuteHTMLCustomQuery": {
                JSONObject q = customQuery(in, u);
                JSONObject criteria = s.getJSONObject("HtmlQueries").optJSONObject(String.valueOf(q.getLong("Id")));
                return obj("Docs", runQuery(q, criteria == null ? new JSONObject() : criteria));
            }

            // ---- upload
            case "GetDocTypeGroups": {
                module(u, UPLOAD, "Upload");
                JSONArray out = new JSONArray();
                JSONArray groups = arr("docTypeGroups");
                JSONArray types = arr("docTypes");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.getJSONObject(i);
                    JSONArray docTypes = new JSONArray();
                    for (int j = 0; j < types.length(); j++) {
                        JSONObject t = types.getJSONObject(j);
                        if (t.getLong("GroupId") == g.getLong("Id")) {
                            docTypes.put(obj("Id", t.getLong("Id"), "Name", t.getString("Name"), "GroupId", t.getLong("GroupId"),
                                    "KeysetId", t.optLong("KeysetId"), "PrimaryKeywordTypeId", t.optLong("PrimaryKeywordTypeId")));
                        }
                    }
                    if (docTypes.length() > 0) {
                        out.put(obj("Id", g.getLong("Id"), "Name", g.getString("Name"), "DocTypes", docTypes));
                    }
                }
                return obj("Groups", out);
            }
            case "GetKeywordTypes": {
                module(u, UPLOAD, "Upload");
                Map<Long, JSONArray> byGroup = new LinkedHashMap<>();
                for (JSONObject kt : toList(keywordTypes(docType(in.getLong("docTypeId")).getJSONArray("Keywords"), null))) {
                    byGroup.computeIfAbsent(kt.optLong("GroupId"), k -> new JSONArray()).put(kt);
                }
                JSONArray out = new JSONArray();
                for (Map.Entry<Long, JSONArray> e : byGroup.entrySet()) {
                    JSONObject g = find(arr("keywordGroups"), "Id", e.getKey());
                    out.put(obj("Id", e.getKey(), "Name", g == null ? "Keywords" : g.getString("Name"),
                            "Type", g == null ? 0 : g.getLong("Type"), "Keywords", e.getValue()));
                }
                return obj("Groups", out);
            }
            case "GetKeywordTypeInfo":
                return new JSONObject(state().getJSONObject("keywordTypeInfo").toString());
            case "GetAutofillKeywords": {
                JSONObject set = need(find(arr("autofillKeysets"), "Id", in.getLong("keysetId")), "Autofill keyset " + in.getLong("keysetId") + " was not found.");
                JSONArray rows = set.getJSONArray("Rows");
                JSONArray out = new JSONArray();
                for (int i = 0; i < rows.length() && out.length() == 0; i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (value(row, set.getLong("PrimaryKeywordTypeId")).equalsIgnoreCase(in.optString("primaryKeywordValue").trim())) {
                        JSONArray kws = row.getJSONArray("Keywords");
                        for (int k = 0; k < kws.length(); k++) {
                            out.put(keywordType(kws.getJSONObject(k).getLong("Id")).put("Value", kws.getJSONObject(k).getString("Value")));
                        }
                    }
                }
                return obj("FoundKeywordSet", obj("Keywords", out));
            }
            case "BeginUpload": {
                String id = UUID.randomUUID().toString();
                s.getJSONObject("Uploads").put(id, obj("Data", "", "FileName", "upload." + in.optString("fileExtension").replace(".", "")));
                return obj("UploadId", id, "ChunkSize", 32768);
            }
            case "ContinueUpload": {
                JSONObject up = need(s.getJSONObject("Uploads").optJSONObject(in.optString("uploadId")), "Unknown upload.");
                byte[] have = Base64.getDecoder().decode(up.getString("Data"));
                byte[] more = Base64.getDecoder().decode(in.optString("data"));
                byte[] all = Arrays.copyOf(have, have.length + more.length);
                System.arraycopy(more, 0, all, have.length, more.length);
                up.put("Data", b64(all));
                return new JSONObject();
            }
            case "FinishUpload":
                module(u, UPLOAD, "Upload");
                return finishUpload(in, s);
            case "CancelUpload":
                if (in.has("uploadId")) {
                    s.getJSONObject("Uploads").remove(in.optString("uploadId"));
                } else {
                    s.remove("Upload");
                }
                return new JSONObject();

            // ---- new forms
            case "GetNewFormTemplateList": {
                module(u, NEW_FORM, "New Form");
                JSONArray out = new JSONArray();
                JSONArray forms = arr("newForms");
                for (int i = 0; i < forms.length(); i++) {
                    JSONObject f = forms.getJSONObject(i);
                    out.put(obj("DocTypeID", f.getLong("DocTypeID"), "Name", f.getString("Name"), "FormTemplateID", f.optLong("FormTemplateID")));
                }
                return obj("NewForms", out);
            }
            case "GetNewFormTemplate": {
                module(u, NEW_FORM, "New Form");
                JSONObject f = newForm(in.getLong("docTypeId"), in.optLong("formTemplateId"));
                String html = formPage(f.getString("Name"), obj("kind", "newform", "docTypeId", f.getLong("DocTypeID"),
                                "formTemplateId", f.optLong("FormTemplateID"), "mobileguid", s.getString("Guid")),
                        keywordTypes(f.getJSONArray("Keywords"), null), "NoDate",
                        "Save", "obandroid://savedNewForm", "post",
                        "Save and view", "obandroid://saveNoCloseNewForm?docid='+r.docId+'", "post",
                        "Save and new", "obandroid://promptCreateNewForm", "post",
                        "Cancel", "obandroid://cancelNewForm", "");
                return obj("Data", obj("FormBytes", b64(html.getBytes(StandardCharsets.UTF_8))));
            }

            // ---- administration
            case "GetUsersFromQuery": {
                admin(u, 1);
                String query = in.optString("query").toLowerCase(Locale.ROOT);
                int lockType = in.optInt("userLockType");
                JSONArray out = new JSONArray();
                int skip = in.optInt("index");
                for (JSONObject x : toList(arr("users"))) {
                    boolean locked = x.optBoolean("Locked");
                    if ((x.getString("UserName").toLowerCase(Locale.ROOT).contains(query) || x.getString("DisplayName").toLowerCase(Locale.ROOT).contains(query))
                            && (lockType == 0 || locked == (lockType == 1)) && skip-- <= 0 && out.length() < in.optInt("length", Integer.MAX_VALUE)) {
                        out.put(obj("id", x.getLong("Id"), "displayName", x.getString("DisplayName"), "username", x.getString("UserName"), "isLocked", locked));
                    }
                }
                return obj("userList", out);
            }
            case "LockAccount":
            case "UnlockAccount": {
                boolean lock = m.equals("LockAccount");
                admin(u, lock ? 2 : 1); // a password administrator (level 1) may unlock
                JSONObject x = need(find(arr("users"), "Id", in.getLong("id")), "User " + in.getLong("id") + " was not found.");
                if (lock && x == u) {
                    throw fail("You cannot lock your own account.");
                }
                x.put("Locked", lock);
                for (String guid : toKeys(sessions())) {
                    if (lock && sessions().getJSONObject(guid).getLong("UserId") == x.getLong("Id")) {
                        endSession(guid);
                    }
                }
                return new JSONObject();
            }
            case "ResetPassword": {
                admin(u, 1);
                JSONObject x = need(find(arr("users"), "Id", in.getLong("id")), "User " + in.getLong("id") + " was not found.");
                if (in.optString("pw").isEmpty()) {
                    throw fail("The new password must not be empty.");
                }
                x.put("Password", in.optString("pw"));
                return new JSONObject();
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- sessions

    private JSONObject connect(JSONObject in, HttpExchange ex) throws JSONException {
        JSONObject set = settings();
        String ds = in.optString("ds");
        if (!ds.isEmpty() && !toStrings(set.getJSONArray("datasources")).contains(ds)) {
            throw fail("Unknown data source " + ds + ".");
        }
        JSONObject u;
        String token = in.optString("idpToken");
        if (!token.isEmpty()) {
            String name = broker.setting("idpLogin") ? (String) state().getJSONObject("idpTokens").remove(token) : null;
            u = userByName(need(name, "The sign-in token is not valid."));
        } else {
            u = userByName(in.optString("un"));
            if (u == null || !u.getString("Password").equals(in.optString("pw"))) {
                throw fail("Invalid user name or password.");
            }
            if (!u.optString("Institution").equals(in.optString("instId"))) {
                throw fail("Invalid institution.");
            }
        }
        if (u.optBoolean("Locked")) {
            throw fail("This account is locked. Contact your administrator.");
        }
        String guid = UUID.randomUUID().toString();
        sessions().put(guid, obj("Guid", guid, "UserId", u.getLong("Id"), "LastActivity", System.currentTimeMillis(),
                "MustChangePassword", u.optBoolean("Expired"), "Prepared", new JSONArray(), "Streams", new JSONObject(),
                "Uploads", new JSONObject(), "HtmlQueries", new JSONObject(), "Datasource", ds.isEmpty() ? null : ds));
        ex.getResponseHeaders().add("Set-Cookie", "BrokerSession=" + guid + "; Path=/; HttpOnly");

        JSONArray banners = new JSONArray();
        for (JSONObject b : toList(arr("loginBanners"))) {
            if (b.optJSONArray("Users") == null || toStrings(b.getJSONArray("Users")).contains(u.getString("UserName"))) {
                banners.put(obj("Id", b.getLong("Id"), "Name", b.getString("Name"), "Text", b.getString("Text"), "StartDate", b.getString("StartDate")));
            }
        }
        JSONObject out = obj("bIsConnected", true, "guid", guid, "BrokerVersion", set.getLong("brokerVersion"),
                "timeout", set.getLong("timeout"), "AvailableModules", u.getLong("Modules"), "AdminLevel", u.optLong("AdminLevel"),
                "LoginBanners", banners, "LastLoginTime", u.has("LastLoginTime") ? u.getLong("LastLoginTime") : null,
                "AppProperties", obj("SingleByteRegEx", set.optString("singleByteRegEx", null)));
        u.put("LastLoginTime", System.currentTimeMillis() / 1000);
        if (u.optBoolean("Expired")) {
            out.put("isExpired", true);
            out.put("errorInfo", obj("errorMessage", "Your password has expired. Please choose a new one.", "reAuth", false));
        }
        return out;
    }

    /** The live session of guid; an unknown or timed-out one asks the app to log in again. */
    private JSONObject session(String guid) throws JSONException {
        JSONObject s = sessions().optJSONObject(guid);
        long timeout = settings().optLong("timeout", 20);
        if (s != null && System.currentTimeMillis() - s.getLong("LastActivity") > (timeout == -10 ? 10_000 : timeout * 60_000)) {
            endSession(guid);
            s = null;
        }
        if (s == null) {
            throw new Broker.Fail("Your session has ended. Please log in again.", true);
        }
        s.put("LastActivity", System.currentTimeMillis());
        return s;
    }

    private void endSession(String guid) throws JSONException {
        if (sessions().remove(guid) != null) {
            removeLocks(0, -1, 0, guid);
        }
    }

    // ---------------------------------------------------------------- workflow

    private JSONObject queueJson(JSONObject q, String lifecycle, JSONObject u, int limit) throws JSONException {
        List<JSONObject> items = visible(q, u);
        JSONArray docs = new JSONArray();
        for (int i = 0; i < Math.min(limit, items.size()); i++) {
            docs.put(docItem(doc(items.get(i).getLong("DocId")), q.getLong("Id"), null));
        }
        return obj("Id", q.getLong("Id"), "Name", q.getString("Name"), "DocCount", items.size(), "LifeCycleName", lifecycle,
                "Documents", docs, "OverridePrimaryDoc", q.optBoolean("OverridePrimaryDoc"), "OverrideRelatedDoc", q.optBoolean("OverrideRelatedDoc"),
                "DefaultFilterId", q.optLong("DefaultFilterId"), "CanGetOthersInbox", q.optBoolean("CanGetOthersInbox"),
                "IsUnassignedAvailable", q.optBoolean("IsUnassignedAvailable"), "ExclusiveView", q.optBoolean("ExclusiveView"));
    }

    /** A queue's items the user works on: all of them, or in a load-balanced queue his and the unassigned. */
    private List<JSONObject> visible(JSONObject q, JSONObject u) throws JSONException {
        return owned(q, q.optBoolean("LoadBalanced") ? 5 : 0, u.getLong("Id"));
    }

    /** Items by QueueQueryListType: 0 all, 1 unassigned, 2 the given user's, 5/6 the current user's. */
    private List<JSONObject> owned(JSONObject q, int listType, long userId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : toList(q.getJSONArray("Documents"))) {
            long owner = item.optLong("UserId");
            if (listType == 0 || listType == 3 || listType == 4 || (listType == 1 && owner == 0)
                    || (listType == 2 && owner == userId) || (listType >= 5 && (owner == 0 || owner == userId))) {
                out.add(item);
            }
        }
        return out;
    }

    private JSONObject filteredDocuments(JSONObject in, JSONObject u) throws JSONException {
        JSONObject q = queue(in.getLong("qId"));
        int listType = in.optInt("listType", 5);
        if ((listType == 0 || listType == 2) && !q.optBoolean("CanGetOthersInbox") || listType == 1 && !q.optBoolean("IsUnassignedAvailable")) {
            throw fail("You may not view other users' documents in queue " + q.getString("Name") + ".");
        }
        long filterId = in.optLong("customQueryId");
        JSONObject filter = filterId > 0 ? need(find(arr("filters"), "Id", filterId), "Filter " + filterId + " was not found.") : null;
        List<JSONObject> docs = new ArrayList<>();
        for (JSONObject item : q.optBoolean("LoadBalanced") ? owned(q, listType, listType == 2 ? in.optLong("userId") : u.getLong("Id")) : toList(q.getJSONArray("Documents"))) {
            JSONObject doc = doc(item.getLong("DocId"));
            if ((filter == null || queryMatches(filter, doc)) && matches(doc, in)) {
                docs.add(doc);
            }
        }
        // Sort by a keyword column (type 1, or a heading naming one) or an attribute: 1 name, 2 date.
        long type = in.optLong("sortColumnType", -1);
        String column = in.optString("sortColumn");
        long keyword = 0;
        if (type == 1) {
            keyword = Long.parseLong(column);
        } else if (type == 2) {
            keyword = need(find2(q.optJSONArray("Columns"), "Heading", column), "Unknown column " + column + ".").optLong("KeywordTypeID");
        }
        final long kw = keyword;
        Comparator<JSONObject> order = null;
        if (kw > 0) {
            int kwType = keywordType(kw).optInt("Type");
            order = (a, b) -> compareValues(kwType, value(a, kw), value(b, kw));
        } else if (type == 0) {
            String key = "1".equals(column) ? "Name" : "2".equals(column) ? "DocDate" : "Id";
            order = Comparator.comparing(d -> d.optString(key));
        }
        if (order != null) {
            docs.sort(in.optLong("sortOrder", 1) == 2 ? order.reversed() : order);
        }
        int limit = in.optInt("docLimit") > 0 ? in.optInt("docLimit") : settings().optInt("docLimit", 50);
        JSONArray out = new JSONArray();
        for (int i = 0; i < Math.min(limit, docs.size()); i++) {
            String sortValue = kw > 0 ? value(docs.get(i), kw) : "";
            out.put(docItem(docs.get(i), q.getLong("Id"), sortValue.isEmpty() ? null : sortValue));
        }
        return obj("Docs", out, "Columns", q.has("Columns") ? q.getJSONArray("Columns") : new JSONArray(), "AdditionalDocs", docs.size() > limit);
    }

    private JSONObject executeTask(JSONObject in, JSONObject s, JSONObject u) throws JSONException {
        JSONObject q = queue(in.getLong("qId"));
        JSONObject task = need(find(arr("tasks"), "Id", in.getLong("taskId")), "Task " + in.getLong("taskId") + " was not found.");
        if (!contains(task.getJSONArray("Queues"), q.getLong("Id"))) {
            throw fail("Task " + task.getString("Name") + " cannot run in queue " + q.getString("Name") + ".");
        }
        JSONObject doc = doc(in.getLong("docId"));
        JSONObject item = find(q.getJSONArray("Documents"), "DocId", doc.getLong("Id"));
        long required = task.optLong("RequiredKeywordTypeId");
        if (item == null) {
            return obj("IsSuspended", false, "DocNotInQueue", true);
        } else if (lockHolder(doc.getLong("Id"), u) != null) {
            return obj("IsSuspended", false, "FailedToLockDoc", true);
        } else if (q.optBoolean("LoadBalanced") && item.optLong("UserId") != 0 && item.optLong("UserId") != u.getLong("Id")) {
            return obj("IsSuspended", false, "InvalidOwnership", true);
        } else if (required > 0 && value(doc, required).isEmpty()) {
            return obj("IsSuspended", false, "InvalidKeywordMessage", "The keyword " + keywordType(required).getString("Name")
                    + " needs a value before " + task.getString("Name") + " can run.");
        } else if (task.optLong("Action") == 0) {
            return finishTask(s, q, doc.getLong("Id"), task.optLong("TargetQueue"));
        }
        s.put("Suspended", obj("TaskId", task.getLong("Id"), "QId", q.getLong("Id"), "DocId", doc.getLong("Id")));
        addLock(doc.getLong("Id"), 2, u, s);
        return suspendedInfo(task, doc, q, s, "");
    }

    private JSONObject suspendedInfo(JSONObject task, JSONObject doc, JSONObject q, JSONObject s, String prefix) throws JSONException {
        long action = task.getLong("Action");
        JSONObject info = obj("IsSuspended", true, "Action", action, "DocId", doc.getLong("Id"));
        for (String key : new String[] {"Instructions", "Message", "NoteText", "IncludeCancelButton", "YesButtonCaption",
                "NoButtonCaption", "CancelButtonCaption", "AllowCancel", "AllowContinue"}) {
            info.putOpt(key, task.opt(key));
        }
        if (!prefix.isEmpty()) {
            info.put("Instructions", prefix + info.optString("Instructions"));
        }
        if (action == 9) {
            JSONArray list = new JSONArray();
            for (JSONObject member : members(q)) {
                list.put(obj("Id", member.getLong("Id"), "Name", member.getString("UserName")));
            }
            info.put("MemberList", list);
        } else if (action == 1 || action == 7) {
            info.put("Form", formPage(task.getString("Name") + ": " + doc.getString("Name"), obj("kind", "task", "mobileguid", s.getString("Guid")),
                    keywordTypes(task.optJSONArray("Keywords"), doc), "NoDate",
                    "Submit", "obandroid://resumeTask?userresponse=1", "post",
                    "Discard", "obandroid://resumeTask?userresponse=2", "",
                    "Cancel", "obandroid://resumeTask?userresponse=3", ""));
        }
        return info;
    }

    private JSONObject resumeTask(JSONObject in, JSONObject s, JSONObject u) throws JSONException {
        JSONObject suspended = need(s.optJSONObject("Suspended"), "No task is waiting for an answer.");
        JSONObject task = find(arr("tasks"), "Id", suspended.getLong("TaskId"));
        JSONObject q = queue(suspended.getLong("QId"));
        JSONObject doc = doc(suspended.getLong("DocId"));
        long response = in.optLong("userResponse", 1);
        long target = task.optLong("TargetQueue");
        if (response == 3) {
            target = 0;
        } else if (task.getLong("Action") == 20 && !u.getString("Password").equals(in.optString("password"))) {
            return suspendedInfo(task, doc, q, s, "The password was not correct. ");
        } else if (task.getLong("Action") == 21 && !in.optString("noteText").trim().isEmpty()) {
            addNote(doc, task.optLong("NoteTypeId", 1), in.optString("noteText"), u);
        } else if (task.getLong("Action") == 2 && response == 2) {
            target = task.optLong("NoQueue");
        } else if (task.getLong("Action") == 9) {
            long id = Long.parseLong(in.optString("selectedUser"));
            need(find(new JSONArray(members(q)), "Id", id), "User " + id + " cannot work in queue " + q.getString("Name") + ".");
            find(q.getJSONArray("Documents"), "DocId", doc.getLong("Id")).put("UserId", id);
        }
        return finishTask(s, q, doc.getLong("Id"), target);
    }

    /** Ends the session's task on a document, moving it to target when that is another queue. */
    private JSONObject finishTask(JSONObject s, JSONObject q, long docId, long target) throws JSONException {
        s.remove("Suspended");
        removeLocks(docId, 2, 0, s.getString("Guid"));
        JSONArray items = q.getJSONArray("Documents");
        JSONObject item = find(items, "DocId", docId);
        boolean moved = target > 0 && target != q.getLong("Id") && item != null;
        if (moved) {
            items.remove(indexOf(items, item));
            queue(target).getJSONArray("Documents").put(obj("DocId", docId, "UserId", 0));
        }
        return obj("IsSuspended", false, "DocChangedQueues", moved);
    }

    /** Users a queue's work can go to: its Members (or everyone with workflow) that aren't locked. */
    private List<JSONObject> members(JSONObject q) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : toList(arr("users"))) {
            boolean member = q.has("Members") ? contains(q.getJSONArray("Members"), x.getLong("Id")) : (x.getLong("Modules") & WORKFLOW) != 0;
            if (member && !x.optBoolean("Locked")) {
                out.add(x);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- locks

    /** The user holding any lock on the document, when that is somebody else. */
    private JSONObject lockHolder(long docId, JSONObject u) throws JSONException {
        for (JSONObject lock : toList(arr("locks"))) {
            if (lock.getLong("DocId") == docId && lock.getLong("UserId") != u.getLong("Id")) {
                return find(arr("users"), "Id", lock.getLong("UserId"));
            }
        }
        return null;
    }

    private void addLock(long docId, long type, JSONObject u, JSONObject s) throws JSONException {
        for (JSONObject lock : toList(arr("locks"))) {
            if (lock.getLong("DocId") == docId && lock.getLong("LockType") == type && lock.getLong("UserId") == u.getLong("Id")) {
                return;
            }
        }
        arr("locks").put(obj("DocId", docId, "LockType", type, "UserId", u.getLong("Id"), "Session", s.getString("Guid")));
    }

    /** Removes locks matching all given parts: docId 0, type -1, userId 0 and session null match any. */
    private void removeLocks(long docId, long type, long userId, String session) throws JSONException {
        JSONArray locks = arr("locks");
        for (int i = locks.length() - 1; i >= 0; i--) {
            JSONObject lock = locks.getJSONObject(i);
            if ((docId == 0 || lock.getLong("DocId") == docId) && (type == -1 || (lock.getLong("LockType") & type) != 0)
                    && (userId == 0 || lock.getLong("UserId") == userId) && (session == null || session.equals(lock.optString("Session")))) {
                locks.remove(i);
            }
        }
    }

    // ---------------------------------------------------------------- documents and pages

    private JSONObject docItem(JSONObject doc, long qId, String sortValue) throws JSONException {
        return obj("Id", doc.getLong("Id"), "Name", doc.getString("Name"), "QId", qId > 0 ? qId : null, "SortValue", sortValue);
    }

    private JSONArray docList(JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            out.put(docItem(doc(ids.getLong(i)), 0, null));
        }
        return out;
    }

    /** The document's keywords grouped by their keyword type's GroupId, ungrouped (0) first. */
    private JSONArray keywordGroups(JSONObject doc) throws JSONException {
        Map<Long, JSONArray> byGroup = new LinkedHashMap<>();
        byGroup.put(0L, new JSONArray());
        for (JSONObject kw : toList(doc.getJSONArray("Keywords"))) {
            JSONObject kt = keywordType(kw.getLong("Id"));
            byGroup.computeIfAbsent(kt.optLong("GroupId"), k -> new JSONArray())
                    .put(obj("Id", kt.getLong("Id"), "Name", kt.getString("Name"), "Value", kw.getString("Value")));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, JSONArray> e : byGroup.entrySet()) {
            JSONObject g = find(arr("keywordGroups"), "Id", e.getKey());
            if (e.getValue().length() > 0) {
                out.put(obj("Id", e.getKey(), "Name", g == null ? "Keywords" : g.getString("Name"), "Keywords", e.getValue()));
            }
        }
        return out;
    }

    private JSONObject page(JSONObject doc, int n) throws JSONException {
        JSONArray pages = doc.getJSONArray("Pages");
        return need(n >= 0 && n < pages.length() ? pages.getJSONObject(n) : null,
                "Page " + (n + 1) + " of document " + doc.getLong("Id") + " does not exist.");
    }

    /**
     * One page in one part. GetScaledPageData with streamData leaves the bytes for the streamed
     * download; otherwise the first byteCount bytes come inline and the rest through GetPageBytes.
     */
    private JSONObject pageData(String m, JSONObject in, JSONObject s, JSONObject u) throws JSONException {
        JSONObject doc = doc(in.getLong("docId"));
        JSONObject p = page(doc, in.optInt("pageNumber"));
        byte[] bytes = p.has("Base64") ? Base64.getDecoder().decode(p.getString("Base64")) : p.getString("Text").getBytes(StandardCharsets.UTF_8);
        long fileType = p.getLong("FileTypeId");
        // An eForm opened for editing is checked out (lock type 1) until Cleanup.
        boolean locked = fileType == 8 && !in.optBoolean("readOnlyHTML") && lockHolder(doc.getLong("Id"), u) == null;
        if (locked) {
            addLock(doc.getLong("Id"), 1, u, s);
        }
        JSONObject data = obj("LockAcquired", locked, "Extension", p.getString("Extension"), "MimeType", p.getString("MimeType"),
                "PageCount", doc.getJSONArray("Pages").length(), "FileTypeId", fileType, "NextPart", -1, "IsMultiPart", fileType == 5, "PageUrl", "");
        int count = in.optInt("byteCount", 49152);
        if (m.equals("GetScaledPageData") && in.optBoolean("streamData")) {
            s.getJSONArray("Prepared").put(b64(bytes));
            data.put("PageBytes", "");
        } else {
            data.put("PageBytes", b64(Arrays.copyOf(bytes, Math.min(count, bytes.length))));
            if (bytes.length > count) {
                String fileId = UUID.randomUUID().toString();
                s.getJSONObject("Streams").put(fileId, obj("Data", b64(bytes), "Offset", count));
                data.put("FileId", fileId);
            } else if (m.equals("GetPageData")) {
                data.put("FileId", JSONObject.NULL);
            }
        }
        return obj("Data", data);
    }

    // ---------------------------------------------------------------- notes

    private JSONObject noteJson(JSONObject note, JSONObject u) throws JSONException {
        JSONObject type = find(arr("noteTypes"), "Id", note.getLong("NoteTypeId"));
        JSONObject author = userByName(note.getString("CreatedBy"));
        boolean mine = note.getString("CreatedBy").equalsIgnoreCase(u.getString("UserName")) || u.optLong("AdminLevel") > 1;
        return obj("Id", note.getLong("Id"), "Title", type.getString("Name"), "Text", note.getString("Text"), "CanDelete", mine,
                "CanModify", mine, "CreatedBy", author == null ? note.getString("CreatedBy") : author.getString("DisplayName"),
                "CreatedTime", note.getString("CreatedTime"), "DisplayColor", type.getString("DisplayColor"));
    }

    private JSONObject addNote(JSONObject doc, long typeId, String text, JSONObject u) throws JSONException {
        long id = 0;
        for (JSONObject d : toList(arr("documents"))) {
            for (JSONObject n : toList(d.getJSONArray("Notes"))) {
                id = Math.max(id, n.getLong("Id"));
            }
        }
        JSONObject note = obj("Id", id + 1, "NoteTypeId", typeId, "Text", noteText(text), "CreatedBy", u.getString("UserName"),
                "CreatedTime", LocalDateTime.now().format(STAMP));
        doc.getJSONArray("Notes").put(note);
        return note;
    }

    private static String noteText(String text) {
        if (text.trim().isEmpty() || text.length() > 250) {
            throw fail("A note needs between 1 and 250 characters of text.");
        }
        return text;
    }

    // ---------------------------------------------------------------- queries and keywords

    private JSONObject customQuery(JSONObject in, JSONObject u) throws JSONException {
        module(u, CUSTOM_QUERIES, "Custom Queries");
        return need(find(arr("customQueries"), "Id", in.getLong("cqId")), "Custom query " + in.getLong("cqId") + " was not found.");
    }

    private JSONObject fullQuery(JSONObject q) throws JSONException {
        return obj("Id", q.getLong("Id"), "Name", q.getString("Name"), "Type", q.optLong("Type"), "Instructions", q.optString("Instructions", null),
                "EqualityOp", true, "BinaryOp", false, "DateOptions", q.optString("DateOptions", null), "FromDate", q.optString("FromDate", ""),
                "ToDate", q.optString("ToDate", ""), "Keywords", keywordTypes(q.optJSONArray("Keywords"), null));
    }

    /** Documents of the query's doc types and criteria matching in's keywords and fromDate/toDate. */
    private JSONArray runQuery(JSONObject q, JSONObject in) throws JSONException {
        if ("SingleDate".equals(q.getString("DateOptions")) && in.optString("toDate").isEmpty()) {
            in = new JSONObject(in.toString()).put("toDate", in.optString("fromDate"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject doc : toList(arr("documents"))) {
            if (queryMatches(q, doc) && matches(doc, in)) {
                out.put(docItem(doc, 0, null));
            }
        }
        return out;
    }

    private boolean queryMatches(JSONObject q, JSONObject doc) throws JSONException {
        return (!q.has("DocTypes") || contains(q.getJSONArray("DocTypes"), doc.getLong("DocTypeId")))
                && matches(doc, obj("keywords", q.optJSONArray("Criteria")));
    }

    /** Whether the document has every keyword value of in.keywords and its date is in fromDate..toDate. */
    private boolean matches(JSONObject doc, JSONObject in) throws JSONException {
        for (JSONObject c : toList(in.optJSONArray("keywords"))) {
            String want = c.optString("Value").trim();
            int type = keywordType(c.getLong("Id")).optInt("Type");
            boolean found = want.isEmpty();
            for (JSONObject kw : toList(doc.getJSONArray("Keywords"))) {
                found |= kw.getLong("Id") == c.getLong("Id") && valueMatches(type, kw.getString("Value"), want);
            }
            if (!found) {
                return false;
            }
        }
        LocalDate date = LocalDate.parse(doc.getString("DocDate"));
        LocalDate from = day(in.optString("fromDate"));
        LocalDate to = day(in.optString("toDate"));
        return (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
    }

    private static boolean valueMatches(int type, String have, String want) {
        if (want.contains("*")) {
            return Pattern.compile(Pattern.quote(want).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE).matcher(have).matches();
        } else if (type == 3 || type == 4 && want.length() <= 10) {
            return have.length() >= 10 && day(have).equals(day(want));
        }
        return compareValues(type, have, want) == 0;
    }

    /** Numbers compare by value, everything else case-insensitively as text. */
    private static int compareValues(int type, String a, String b) {
        if (type == 1 || type == 2 || type >= 5) {
            try {
                return new BigDecimal(a.replaceAll("[$,]", "")).compareTo(new BigDecimal(b.replaceAll("[$,]", "")));
            } catch (NumberFormatException e) {
                // not a number after all: fall back to text
            }
        }
        return a.compareToIgnoreCase(b);
    }

    /** A date from yyyy-MM-dd[...] or MM/dd/yyyy[...]; null for an empty one. */
    private static LocalDate day(String s) {
        try {
            return s.isEmpty() ? null : s.indexOf('/') > 0 ? LocalDate.parse(s.substring(0, 10), MDY) : LocalDate.parse(s.substring(0, 10));
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            throw fail("Invalid date " + s + ".");
        }
    }

    /** Copies of the keyword types with those ids, each with the document's value when doc is given. */
    private JSONArray keywordTypes(JSONArray ids, JSONObject doc) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject kt = keywordType(ids.getLong(i));
            out.put(doc == null ? kt : kt.put("Value", value(doc, ids.getLong(i))));
        }
        return out;
    }

    /** The first value of keyword type id among owner's Keywords, or "". */
    private static String value(JSONObject owner, long id) {
        JSONArray kws = owner.optJSONArray("Keywords");
        for (int i = 0; kws != null && i < kws.length(); i++) {
            JSONObject kw = kws.optJSONObject(i);
            if (kw != null && kw.optLong("Id") == id) {
                return kw.optString("Value");
            }
        }
        return "";
    }

    /** Keyword values sent as FinishUpload groups or as a form's kw{Id} fields, checked against the doc type. */
    private JSONArray checkKeywords(JSONObject docType, JSONArray given) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject info = state().getJSONObject("keywordTypeInfo");
        for (JSONObject kw : toList(given)) {
            String v = kw.optString("Value").trim();
            JSONObject kt = keywordType(kw.getLong("Id"));
            if (v.isEmpty() || !contains(docType.getJSONArray("Keywords"), kt.getLong("Id"))) {
                continue;
            }
            int type = kt.optInt("Type");
            JSONObject rule = type == 1 || type == 2 ? find(info.getJSONArray("CurrencyKWInfo"), "Key", kt.optLong("CurrencyFormatId"))
                    : find(info.getJSONArray("TypeInfo"), "Key", type);
            boolean ok = type == 3 ? v.length() == 10 && day(v) != null : type != 4 || v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
            if (!ok || rule != null && !v.matches(rule.getJSONObject("Value").getString("RegExp"))) {
                throw fail(v + " is not a valid value for " + kt.getString("Name") + ".");
            }
            out.put(obj("Id", kt.getLong("Id"), "Value", v));
        }
        for (JSONObject kt : toList(keywordTypes(docType.getJSONArray("Keywords"), null))) {
            if (kt.optBoolean("RequiredForArchival") && find(out, "Id", kt.getLong("Id")) == null) {
                throw fail("The keyword " + kt.getString("Name") + " is required.");
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- upload, new forms, pages' posts

    private JSONObject finishUpload(JSONObject in, JSONObject s) throws JSONException {
        JSONObject docType = docType(in.getLong("docTypeId"));
        JSONArray given = new JSONArray();
        for (JSONObject group : toList(in.optJSONArray("keywords"))) {
            for (JSONObject kw : toList(group.getJSONArray("Keywords"))) {
                given.put(kw);
            }
        }
        JSONArray keywords = checkKeywords(docType, given);
        Object up = in.has("uploadId") ? s.getJSONObject("Uploads").remove(in.getString("uploadId")) : s.remove("Upload");
        JSONObject file = (JSONObject) need(up, "There is no uploaded file to finish.");
        String name = file.getString("FileName");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "bin";
        String mime = file.optString("MimeType", ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream");
        JSONObject doc = createDocument(docType, keywords, in.optString("docDate"), obj("MimeType", mime, "Extension", ext,
                "FileTypeId", mime.startsWith("image/") ? 5 : 16, "Base64", file.getString("Data")));
        return obj("DocId", doc.getLong("Id"));
    }

    private JSONObject createDocument(JSONObject docType, JSONArray keywords, String docDate, JSONObject page) throws JSONException {
        long id = 0;
        for (JSONObject d : toList(arr("documents"))) {
            id = Math.max(id, d.getLong("Id"));
        }
        String first = keywords.length() > 0 ? " - " + keywords.getJSONObject(0).getString("Value") : "";
        JSONObject doc = obj("Id", id + 1, "Name", docType.getString("Name") + first, "DocTypeId", docType.getLong("Id"),
                "DocDate", (docDate.isEmpty() ? LocalDate.now() : day(docDate)).toString(), "Keywords", keywords,
                "Pages", new JSONArray().put(page), "Notes", new JSONArray());
        arr("documents").put(doc);
        if (docType.optLong("InitialQueue") > 0) {
            queue(docType.getLong("InitialQueue")).getJSONArray("Documents").put(obj("DocId", id + 1, "UserId", 0));
        }
        return doc;
    }

    private JSONObject newForm(long docTypeId, long templateId) throws JSONException {
        for (JSONObject f : toList(arr("newForms"))) {
            if (f.getLong("DocTypeID") == docTypeId && f.optLong("FormTemplateID") == templateId) {
                return f;
            }
        }
        throw fail("There is no form for document type " + docTypeId + ".");
    }

    /** A post from one of formPage's pages (field "kind"): store a new form, a query's values, or a task form's keywords. */
    JSONObject formPost(Map<String, String> form) throws JSONException {
        JSONObject s = session(form.getOrDefault("mobileguid", ""));
        JSONArray keywords = new JSONArray();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey().matches("kw\\d+")) {
                keywords.put(obj("Id", Long.parseLong(e.getKey().substring(2)), "Value", e.getValue()));
            }
        }
        switch (form.getOrDefault("kind", "")) {
            case "newform": {
                JSONObject f = newForm(Long.parseLong(form.get("docTypeId")), Long.parseLong(form.getOrDefault("formTemplateId", "0")));
                JSONObject docType = docType(f.getLong("DocTypeID"));
                JSONArray checked = checkKeywords(docType, keywords);
                StringBuilder html = new StringBuilder("<html><body><h3>" + esc(f.getString("Name")) + "</h3>");
                for (JSONObject kw : toList(checked)) {
                    html.append("<p>").append(esc(keywordType(kw.getLong("Id")).getString("Name"))).append(": ").append(esc(kw.getString("Value"))).append("</p>");
                }
                JSONObject doc = createDocument(docType, checked, "", obj("MimeType", "text/html", "Extension", "htm", "FileTypeId", 8,
                        "Text", html.append("</body></html>").toString()));
                return obj("docId", doc.getLong("Id"));
            }
            case "query":
                s.getJSONObject("HtmlQueries").put(form.getOrDefault("cqId", ""), obj("keywords", keywords,
                        "fromDate", form.getOrDefault("fromDate", ""), "toDate", form.getOrDefault("toDate", "")));
                return new JSONObject();
            case "task": {
                JSONObject suspended = need(s.optJSONObject("Suspended"), "No task is waiting for this form.");
                JSONObject doc = doc(suspended.getLong("DocId"));
                JSONArray fields = find(arr("tasks"), "Id", suspended.getLong("TaskId")).optJSONArray("Keywords");
                for (JSONObject kw : toList(keywords)) {
                    JSONObject have = find(doc.getJSONArray("Keywords"), "Id", kw.getLong("Id"));
                    if (kw.getString("Value").trim().isEmpty() || !contains(fields, kw.getLong("Id"))) {
                        continue;
                    } else if (have == null) {
                        doc.getJSONArray("Keywords").put(kw);
                    } else {
                        have.put("Value", kw.getString("Value"));
                    }
                }
                return new JSONObject();
            }
            default:
                throw fail("Unknown form.");
        }
    }

    /**
     * An HTML page with a field per keyword type (named kw{Id}) and, per dateOptions, date fields.
     * buttons are triples: label, the obandroid:// address to go to (JS string text, r is the
     * post's JSON reply), and "post" when the fields go to Forms/Submit first.
     */
    private static String formPage(String title, JSONObject hidden, JSONArray fields, String dateOptions, String... buttons) throws JSONException {
        StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><script>"
                + "function go(post,next){var r={};if(post){var f=document.getElementById('f'),p=[];"
                + "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(e.name)p.push(encodeURIComponent(e.name)+'='+encodeURIComponent(e.value));}"
                + "var x=new XMLHttpRequest();x.open('POST','Forms/Submit',false);"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send(p.join('&'));"
                + "if(x.status!=200){document.getElementById('msg').textContent=x.responseText;return;}r=JSON.parse(x.responseText);}"
                + "location.href=next(r);}</script></head><body><h3>").append(esc(title)).append("</h3><p id=\"msg\"></p><form id=\"f\" onsubmit=\"return false\">");
        for (String key : toKeys(hidden)) {
            h.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(esc(hidden.getString(key))).append("\">");
        }
        if (!"NoDate".equals(dateOptions)) {
            h.append("<label>").append("SingleDate".equals(dateOptions) ? "Date" : "From").append(" <input type=\"date\" name=\"fromDate\"></label><br>");
            if ("ToFromDate".equals(dateOptions)) {
                h.append("<label>To <input type=\"date\" name=\"toDate\"></label><br>");
            }
        }
        for (JSONObject kt : toList(fields)) {
            h.append("<label>").append(esc(kt.getString("Name"))).append("<br><input name=\"kw").append(kt.getLong("Id"))
                    .append(kt.optInt("Type") == 3 ? "\" type=\"date" : "").append("\" value=\"").append(esc(kt.has("Value") || kt.optInt("Type") == 3 || kt.optInt("Type") == 4 ? kt.optString("Value") : kt.optString("DefaultValue")))
                    .append("\"></label><br>");
        }
        h.append("</form>");
        for (int i = 0; i < buttons.length; i += 3) {
            h.append("<button type=\"button\" onclick=\"go(").append(!buttons[i + 2].isEmpty()).append(",function(r){return '")
                    .append(buttons[i + 1]).append("'})\">").append(esc(buttons[i])).append("</button> ");
        }
        return h.append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- lookups

    private JSONObject state() {
        return broker.state();
    }

    private JSONArray arr(String key) throws JSONException {
        return state().getJSONArray(key);
    }

    private JSONObject settings() throws JSONException {
        return state().getJSONObject("settings");
    }

    private JSONObject sessions() throws JSONException {
        return state().getJSONObject("sessions");
    }

    JSONObject userByName(String name) throws JSONException {
        for (JSONObject u : toList(arr("users"))) {
            if (u.getString("UserName").equalsIgnoreCase(String.valueOf(name).trim())) {
                return u;
            }
        }
        return null;
    }

    private JSONObject doc(long id) throws JSONException {
        return need(find(arr("documents"), "Id", id), "Document " + id + " was not found.");
    }

    private JSONObject docType(long id) throws JSONException {
        return need(find(arr("docTypes"), "Id", id), "Document type " + id + " was not found.");
    }

    /** A copy of the keyword type, so callers may add a Value. */
    private JSONObject keywordType(long id) throws JSONException {
        return new JSONObject(need(find(arr("keywordTypes"), "Id", id), "Keyword type " + id + " was not found.").toString());
    }

    private List<JSONObject> queues() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject lc : toList(arr("lifecycles"))) {
            out.addAll(toList(lc.getJSONArray("Queues")));
        }
        return out;
    }

    private JSONObject queue(long id) throws JSONException {
        for (JSONObject q : queues()) {
            if (q.getLong("Id") == id) {
                return q;
            }
        }
        throw fail("Queue " + id + " was not found.");
    }

    private static void module(JSONObject u, int bit, String name) throws JSONException {
        if ((u.getLong("Modules") & bit) != bit) {
            throw fail("The " + name + " module is not available to " + u.getString("UserName") + ".");
        }
    }

    private static void admin(JSONObject u, int level) throws JSONException {
        if (u.optLong("AdminLevel") < level) {
            throw fail(level > 1 ? "Locking accounts needs elevated administration rights." : "You are not a user administrator.");
        }
    }

    private static JSONObject find2(JSONArray arr, String key, String value) throws JSONException {
        for (JSONObject o : toList(arr)) {
            if (value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    private static int indexOf(JSONArray arr, JSONObject o) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            if (arr.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    private static List<JSONObject> toList(JSONArray arr) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(arr.getJSONObject(i));
        }
        return out;
    }

    private static List<String> toStrings(JSONArray arr) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.getString(i));
        }
        return out;
    }

    private static List<String> toKeys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
