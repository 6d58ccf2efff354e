/*
 * Static gateway between the app and the backend SDK. Each public method either builds a table
 * Query (Where filters, offset/limit paging, select/expand) or a JSON payload for a named cloud
 * function, sends it asynchronously, and turns the reply into model objects handed to a
 * LoadCallback. No state is kept between calls. The shared inputs are the signed-in user and user
 * type read from THApplication, and the page size and type constants from GlobalParams.
 * Cloud-function replies count as success only when their code is 0, and writes either save
 * records directly or pass the work to cloud functions.
 */
package com.torrodex.treehole.request.minapp;

import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.model.Answer;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.request.minapp.model.Tag;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.request.minapp.model.TeacherComment;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.request.minapp.model.TopicComment;
import com.torrodex.treehole.utils.GlobalParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.minapp.android.sdk.BaaS;
import com.minapp.android.sdk.auth.CurrentUser;
import com.minapp.android.sdk.database.BatchResult;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.minapp.android.sdk.database.query.Query;
import com.minapp.android.sdk.database.query.Where;
import com.minapp.android.sdk.model.CloudFuncResp;
import com.minapp.android.sdk.util.BaseCallback;
import com.minapp.android.sdk.util.PagedList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MinappApiRequest {

    /**
     * Backend table names. Every table-based method builds a new Table from one of these, so a
     * table renamed on the server needs only its constant changed.
     */
    private static final String TOPIC_TABLE_NAME = "topic";
    private static final String TEACHER_TABLE_NAME = "teacher";
    private static final String ORDER_TABLE_NAME = "order";
    private static final String ANSWER_TABLE_NAME = "answer";
    private static final String MESSAGE_TABLE_NAME = "message";
    private static final String TAG_TABLE_NAME = "tags";
    private static final String TOPIC_COMMENT_TABLE_NAME = "topic_comment";
    private static final String TEACHER_COMMENT_TABLE_NAME = "teacher_comment";
    private static final String TEACHER_FOLLOW_TABLE_NAME = "teacher_follow";
    private static final String WITHDRAWAL_TABLE_NAME = "withdrawal";

    /**
     * Lists topics straight from the topic table, newest update first, keeping only rows whose
     * status equals 2. Pages are zero-based: page p skips p × MINAPP_PAGE_SIZE rows and returns at
     * most one page.
     */
    public static void listTopic(int page, final LoadCallback<List<Topic>> callback) {

        Table t = new Table(TOPIC_TABLE_NAME);

        Where w = new Where();
        w.equalTo("status", 2);

        // Example: page 0 starts at row 0 and page 3 at row 3 × MINAPP_PAGE_SIZE. The "-" prefix
        // sorts updated_at in descending order.
        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        // The filter only applies once it is put on the query; without this line topics of every
        // status would be returned.
        q.put(w);
        // The expand and select lists come from the model itself, so the fetched columns match
        // what Topic declares.
        q.expand(Topic.EXPANDS);
        q.select(Topic.COLUMNS);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Topic> list = new ArrayList<>();
                // An empty page produces an empty list delivered through onResponse, not an error.
                for (Record r : data.getObjects()) {
                    list.add(new Topic(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });

    }

    /**
     * Needs a signed-in user, because the id is read before any request is sent. The id is passed
     * on as specific_user_id.
     */
    public static void listMyPostWithLikeStatus(int page, LoadCallback<List<Topic>> callback) {
        listTopicWithLikeStatus(page, THApplication.getCurrentUser().getId(), callback);
    }

    /**
     * Passes a null user id, so the payload leaves out specific_user_id entirely.
     */
    public static void listTopicWithLikeStatus(final int page, LoadCallback<List<Topic>> callback) {
        listTopicWithLikeStatus(page, null, callback);
    }

    /**
     * Fetches topics through the query_topic_list cloud function instead of the table. Paging
     * matches listTopic: limit MINAPP_PAGE_SIZE, offset page × size, updated_at descending.
     */
    public static void listTopicWithLikeStatus(
            final int page, String userId, final LoadCallback<List<Topic>> callback) {

        JsonObject jo = new JsonObject();
        jo.addProperty("limit", GlobalParams.MINAPP_PAGE_SIZE);
        jo.addProperty("offset", page * GlobalParams.MINAPP_PAGE_SIZE);
        jo.addProperty("order_by","-updated_at");

        // The key is added only for a non-null id; a JSON null would be a different payload.
        if (userId != null) {
            jo.addProperty("specific_user_id", userId);
        }

        BaaS.invokeCloudFunc(
                "query_topic_list", jo.toString(), null, new BaseCallback<CloudFuncResp>() {
            @Override
            public void onSuccess(CloudFuncResp data) {
                // A successful transport is not enough: only code 0 counts. Any other code becomes
                // a Throwable carrying that code, and onResponse is not called.
                if (data.getCode() == 0) {
                    List<Topic> list = new ArrayList<>();
                    // On code 0 the data must be a JSON array of objects. Each element is mapped
                    // with the JsonObject constructor of Topic, not the Record one.
                    for (JsonElement e : data.getData().getAsJsonArray()) {
                        list.add(new Topic(e.getAsJsonObject()));
                    }
                    callback.onResponse(list);
                } else {
                    int errCode = data.getCode();
                    callback.onError(new Throwable("unknown err code:" + errCode));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Teacher listing from the teacher table with the same paging and ordering as listTopic. There
     * is no Where filter, so every teacher row can appear.
     */
    public static void listTeacher(int page, final LoadCallback<List<Teacher>> callback) {
        Table t = new Table(TEACHER_TABLE_NAME);
        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        q.expand(Teacher.EXPANDS);
        q.select(Teacher.COLUMNS);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Teacher> list = new ArrayList<>();
                // Records are mapped one to one, in the order the server returned them.
                for (Record r : data.getObjects()) {
                    list.add(new Teacher(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Cloud-function counterpart of listTeacher using query_teacher_list. It sends the same
     * limit/offset/order payload, applies the same code-0 rule, and gets its rows back as JSON
     * objects.
     */
    public static void listTeacherWithFollowStatus(
            int page, final LoadCallback<List<Teacher>> callback) {

        JsonObject jo = new JsonObject();
        jo.addProperty("limit", GlobalParams.MINAPP_PAGE_SIZE);
        jo.addProperty("offset", page * GlobalParams.MINAPP_PAGE_SIZE);
        jo.addProperty("order_by", "-updated_at");

        BaaS.invokeCloudFunc(
                "query_teacher_list", jo.toString(), null, new BaseCallback<CloudFuncResp>() {
                    @Override
                    public void onSuccess(CloudFuncResp data) {
                        if (data.getCode() == 0) {
                            List<Teacher> list = new ArrayList<>();
                            // getAsJsonArray expects the data to be an array; each element must be
                            // an object for getAsJsonObject.
                            for (JsonElement e : data.getData().getAsJsonArray()) {
                                list.add(new Teacher(e.getAsJsonObject()));
                            }
                            callback.onResponse(list);
                        } else {
                            int errCode = data.getCode();
                            callback.onError(new Throwable("unknown err code:" + errCode));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        callback.onError(throwable);
                    }
                });
    }

    /**
     * Loads one teacher by teacher_info_id through query_teacher. On code 0 the data is read as a
     * single JSON object, not an array.
     */
    public static void queryTeacher(String teacherInfoId, final LoadCallback<Teacher> callback) {
        JsonObject jo = new JsonObject();
        jo.addProperty("teacher_info_id", teacherInfoId);
        BaaS.invokeCloudFunc("query_teacher", jo.toString(), null, new BaseCallback<CloudFuncResp>() {
            @Override
            public void onSuccess(CloudFuncResp data) {
                if (data.getCode() == 0) {
                    // This jo shadows the outer request payload and holds the response object.
                    JsonObject jo = data.getData().getAsJsonObject();
                    callback.onResponse(new Teacher(jo));
                } else {
                    int errCode = data.getCode();
                    callback.onError(new Throwable("unknown err code:" + errCode));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Tags are fetched with paging and ordering only, with no filter, select or expand, so Tag is
     * built from default records.
     */
    public static void listTags(int page, final LoadCallback<List<Tag>> callback) {
        Table t = new Table(TAG_TABLE_NAME);
        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Tag> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new Tag(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * With no teacher id, orders are filtered by the signed-in user as user_id.
     */
    public static void listMyOrderByTab(int page, int tab, final LoadCallback<List<Order>> callback) {
        listMyOrderByTab(page, tab, null, callback);
    }

    /**
     * Lists orders for one party and one tab. A non-null teacherId filters on teacher_id;
     * otherwise the current user's user_id is used. tab picks a status set: 0 → status 1; 1 → 2 or
     * 3; any other value, negatives included, → 4 through 8. No status belongs to two tabs.
     */
    public static void listMyOrderByTab(int page, int tab, String teacherId, final LoadCallback<List<Order>> callback) {
        Table t = new Table(ORDER_TABLE_NAME);
        Where w = new Where();

        if (teacherId != null) {
            w.equalTo("teacher_id", teacherId);
        } else {
            w.equalTo("user_id", THApplication.getCurrentUser().getId());
        }

        // Where.and combines the party filter with the status filter. Reassigning w leaves a
        // single condition to put on the query.
        if (tab == 0) {
            Where w2 = new Where();
            w2.equalTo("order_status", 1);
            w = Where.and(w, w2);
        } else if (tab == 1) {
            Where w2 = new Where();
            w2.equalTo("order_status", 2);
            Where w3 = new Where();
            w3.equalTo("order_status", 3);
            w = Where.and(w, Where.or(w2, w3));
        } else {
            Where w2 = new Where();
            w2.equalTo("order_status", 4);
            Where w3 = new Where();
            w3.equalTo("order_status", 5);
            Where w4 = new Where();
            w4.equalTo("order_status", 6);
            Where w5 = new Where();
            w5.equalTo("order_status", 7);
            Where w6 = new Where();
            w6.equalTo("order_status", 8);

            // The OR is nested in pairs because Where.or is called with two operands. The result
            // matches any of 4, 5, 6, 7 or 8.
            w = Where.and(w, Where.or(w2, Where.or(w3, Where.or(w4, Where.or(w5, w6)))));
        }
        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        q.select(Order.COLUMNS);
        q.expand(Order.EXPANDS);
        // put comes after select and expand; all three only configure q before the single
        // queryInBackground call.
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Order> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new Order(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Orders where the signed-in user is the teacher and order_status is 5 or 8. Both statuses
     * also fall in the last tab of listMyOrderByTab.
     */
    public static void listMyEarnOrder(int page, final LoadCallback<List<Order>> callback) {
        Table t = new Table(ORDER_TABLE_NAME);
        Where w = new Where();
        // Requires a signed-in user; the id is read eagerly while the filter is built.
        w.equalTo("teacher_id", THApplication.getCurrentUser().getId());

        Where w2 = new Where();
        w2.equalTo("order_status", 5);
        Where w3 = new Where();
        w3.equalTo("order_status", 8);
        w = Where.and(w, Where.or(w2, w3));

        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        q.select(Order.COLUMNS);
        q.expand(Order.EXPANDS);
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Order> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new Order(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Returns up to 40 orders for one teacher on the calendar day of date, keeping order_type 1,
     * status other than 1, and booking_datetime in [day start, next day start). Results are sorted
     * by booking time ascending, and there is no paging beyond the first 40.
     */
    public static void listOrderByDate(String teacherId, Calendar date, final LoadCallback<List<Order>> callback) {
        Table t = new Table(ORDER_TABLE_NAME);
        // Cloning leaves the caller's Calendar untouched; both bounds come from separate copies.
        Calendar dayStart = (Calendar) date.clone();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);

        // Example: for date 14:37 on the 31st of a month, dayStart is 00:00:00.000 on the 31st and
        // dayEnd is 00:00:00.000 on the 1st of the next month, because add on DAY_OF_MONTH carries
        // into the month.
        Calendar dayEnd = (Calendar) date.clone();
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);
        dayEnd.set(Calendar.HOUR_OF_DAY, 0);
        dayEnd.set(Calendar.MINUTE, 0);
        dayEnd.set(Calendar.SECOND, 0);
        dayEnd.set(Calendar.MILLISECOND, 0);

        Where w = new Where();
        w.equalTo("teacher_id", teacherId);

        Where w2 = new Where();
        // The start is inclusive and the end exclusive (lessThan), so a booking exactly at
        // midnight belongs to the new day only, never to both.
        w2.greaterThanOrEqualTo("booking_datetime", dayStart);

        Where w3 = new Where();
        w3.lessThan("booking_datetime", dayEnd);

        Where w4 = new Where();
        w4.equalTo("order_type", 1);

        Where w5 = new Where();
        w5.notEqualTo("order_status", 1);

        // The grouping does not change the meaning: all five conditions are ANDed together.
        w = Where.and(Where.and(w, Where.and(w4, w5)), Where.and(w2, w3));

        // The offset is fixed at 0 and the limit at 40, independent of MINAPP_PAGE_SIZE.
        Query q = new Query().offset(0).limit(40).orderBy("booking_datetime");
        q.select(Order.COLUMNS);
        q.expand(Order.EXPANDS);
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Order> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new Order(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Fetches one order by _id and requires exactly one match. Zero rows and more than one row
     * both reach onError with the same message.
     */
    public static void queryOrder(String orderId, final LoadCallback<Order> callback) {
        Table t = new Table(ORDER_TABLE_NAME);
        Where w = new Where();
        w.equalTo("_id", orderId);
        // No offset or limit is set, so the SDK and server defaults apply.
        Query q = new Query();
        q.select(Order.COLUMNS);
        q.expand(Order.EXPANDS);
        q.put(w);
        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                if (data.getObjects().size() == 1) {
                    callback.onResponse(new Order(data.getObjects().get(0)));
                } else {
                    callback.onError(new Throwable("query order count error"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Despite the name, this delivers only the newest answer for the order (limit 1, updated_at
     * descending). An order with no answer gives onError, not a null or empty result.
     */
    public static void listAnswer(String orderId, final LoadCallback<Answer> callback) {
        Table t = new Table(ANSWER_TABLE_NAME);
        Where w = new Where();
        w.equalTo("order_id", orderId);
        Query q = new Query().offset(0).limit(1).orderBy("-updated_at");
        q.select(Answer.COLUMNS);
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                if (data.getObjects().size() == 1) {
                    callback.onResponse(new Answer(data.getObjects().get(0)));
                } else {
                    callback.onError(new Throwable("list answer count error"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });

    }

    /**
     * Messages for the signed-in user, paged and newest first. Which column is matched and which
     * type range is kept depend on THApplication.getUserType().
     */
    public static void listMessage(int page, final LoadCallback<List<Message>> callback) {
        Table t = new Table(MESSAGE_TABLE_NAME);

        Where w;

        // teachers see message types above 200, users those below
        if (THApplication.getUserType() == GlobalParams.USER_TYPE_TEACHER) {
            w = new Where();
            // Teachers are matched on teacher_id and other users on user_id, each against the
            // current user's id.
            w.equalTo("teacher_id", THApplication.getCurrentUser().getId());
            Where cond = new Where();
            // Both comparisons are strict, so a message whose type equals MSG_TYPE_TEACHER_MIN
            // matches neither branch.
            cond.greaterThan("type", GlobalParams.MSG_TYPE_TEACHER_MIN);
            w = Where.and(w, cond);
        } else {
            w = new Where();
            w.equalTo("user_id", THApplication.getCurrentUser().getId());
            Where cond = new Where();
            cond.lessThan("type", GlobalParams.MSG_TYPE_TEACHER_MIN);
            w = Where.and(w, cond);
        }

        // Paging is the same zero-based offset as in the other list calls.
        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        q.select(Message.COLUMNS);
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Message> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new Message(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Comments on one topic, paged like the other lists and newest first; select and expand come
     * from TopicComment.
     */
    public static void listTopicComment(int page, String topicId, final LoadCallback<List<TopicComment>> callback) {
        Table t = new Table(TOPIC_COMMENT_TABLE_NAME);

        Where w;

        w = new Where();
        w.equalTo("topic_id", topicId);

        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        q.select(TopicComment.COLUMNS);
        q.expand(TopicComment.EXPANDS);
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<TopicComment> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new TopicComment(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });

    }

    /**
     * Comments for one teacher, with the same paging; select and expand come from TeacherComment.
     */
    public static void listTeacherComment(int page, String teacherId, final LoadCallback<List<TeacherComment>> callback) {
        Table t = new Table(TEACHER_COMMENT_TABLE_NAME);

        Where w;

        w = new Where();
        w.equalTo("teacher_id", teacherId);

        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        q.select(TeacherComment.COLUMNS);
        q.expand(TeacherComment.EXPANDS);
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<TeacherComment> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    list.add(new TeacherComment(r));
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Teachers the current user follows, read from the follow table rather than the teacher table.
     * Each follow row selects and expands its two pointer fields, and a Teacher is assembled from
     * both expanded objects.
     */
    public static void listMyFollowTeacher(int page, final LoadCallback<List<Teacher>> callback) {

        Table t = new Table(TEACHER_FOLLOW_TABLE_NAME);

        Where w;

        w = new Where();
        w.equalTo("user_id", THApplication.getCurrentUser().getId());

        Query q = new Query().offset(page * GlobalParams.MINAPP_PAGE_SIZE).limit(GlobalParams.MINAPP_PAGE_SIZE).orderBy("-updated_at");
        // Only the two pointer columns are fetched; expanding them makes getJsonObject return the
        // referenced rows as objects.
        q.select("teacher_id", "teacher_info_id");
        q.expand("teacher_id", "teacher_info_id");
        q.put(w);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Teacher> list = new ArrayList<>();
                for (Record r : data.getObjects()) {
                    JsonObject main = r.getJsonObject("teacher_id");
                    JsonObject info = r.getJsonObject("teacher_info_id");
                    // Rows where either pointer is missing are skipped, so the list can hold fewer
                    // entries than the rows fetched even when more pages exist.
                    if (main != null && info != null) {
                        list.add(new Teacher(main, info));
                    }
                }
                callback.onResponse(list);
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Loads the signed-in user's own teacher row by teacher_id. Because the limit is 1, the size
     * check separates found from not found, and the error message includes the count, e.g. 0.
     */
    public static void queryTeacherMine(final LoadCallback<Teacher> callback) {
        Table t = new Table(TEACHER_TABLE_NAME);
        Where w = new Where();
        w.equalTo("teacher_id", THApplication.getCurrentUser().getId());
        Query q = new Query().offset(0).limit(1).orderBy("-updated_at");
        q.put(w);
        q.select(Teacher.COLUMNS);
        q.expand(Teacher.EXPANDS);

        t.queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                if (data.getObjects().size() == 1) {
                    callback.onResponse(new Teacher(data.getObjects().get(0)));
                } else {
                    callback.onError(new Throwable("query error teacher mine count:"
                            + data.getObjects().size()));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Publishes a topic through post_topic, sending only content and tags. t.tags must be non-null
     * because the loop iterates it directly; an empty list sends an empty array. On success the
     * callback receives the code, which is 0 on that path.
     */
    public static void postTopic(Topic t, final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("content", t.content);
        JsonArray tags = new JsonArray();
        for (String tag : t.tags) {
            tags.add(tag);
        }
        in.add("tags", tags);

        BaaS.invokeCloudFunc("post_topic", in.toString(), null, new BaseCallback<CloudFuncResp>() {
            @Override
            public void onSuccess(CloudFuncResp data) {
                if (data.getCode() == 0) {
                    saveCallback.onResponse(data.getCode());
                } else {
                    int errCode = data.getCode();
                    saveCallback.onError(new Throwable("postTopic error code:" + errCode));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Creates an order record and returns the _id the server assigns. The four common fields are
     * always written; chat orders add booking time and duration, and question orders add the
     * question fields. Any other order_type is saved with the common fields only, and order_status
     * is not set here.
     */
    public static void postOrder(Order order, final LoadCallback<String> saveCallback) {
        Table t = new Table(ORDER_TABLE_NAME);
        Record r = t.createRecord();
        r.put("user_id", order.userId);
        r.put("teacher_id", order.teacherId);
        r.put("order_type", order.orderType);
        r.put("price", order.price);

        // The branches are exclusive, so a chat order never carries the question fields and a
        // question order never carries booking fields.
        if (order.orderType == GlobalParams.ORDER_TYPE_CHAT) {
            r.put("booking_datetime", order.bookingDatetime);
            r.put("booking_duration", order.bookingDuration);
        } else if (order.orderType == GlobalParams.ORDER_TYPE_QUESTION) {
            r.put("question", order.question);
            r.put("gender", order.gender);
            r.put("birth_location", order.birthLocation);
            r.put("birthday", order.birthday);
            r.put("ask_tool_index", order.askToolIndex);
            r.put("ask_tool", order.askTool);
        }

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                // The id is read from the record the SDK returns after saving, since the local
                // record has none before the save.
                String orderId = data.getString("_id");
                saveCallback.onResponse(orderId);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Saves an answer for an order, with the current user as teacher_id. Each string in answerList
     * becomes one JSON object: strings starting with the cloud-minapp URL prefix are stored as
     * audio, all others as text.
     */
    public static void postAnswer(Answer answer, final LoadCallback<Record> saveCallback) {
        Table t = new Table(ANSWER_TABLE_NAME);
        Record r = t.createRecord();
        r.put("order_id", answer.orderId);
        r.put("teacher_id", THApplication.getCurrentUser().getId());

        JsonArray answerList = new JsonArray();

        for (String a : answer.answerList) {
            JsonObject jo = new JsonObject();
            if (a.startsWith("https://cloud-minapp")) {
                // Audio entries must contain ",s=" followed by the seconds. For example
                // "<prefix>/a.mp3,s=12" gives audio "<prefix>/a.mp3" and sec "12", kept as a
                // string. Without the separator content[1] does not exist, and an
                // ArrayIndexOutOfBoundsException is thrown.
                String[] content = a.split(",s=");
                jo.addProperty("audio", content[0]);
                jo.addProperty("sec", content[1]);
            } else {
                jo.addProperty("text", a);
            }
            answerList.add(jo);
        }

        r.put("answer_list", answerList);

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                saveCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });

    }

    /**
     * Creates a message record using the type, order, teacher and user ids exactly as given; no
     * field is taken from the current user.
     */
    public static void postMessage(Message message, final LoadCallback<Record> saveCallback) {
        Table t = new Table(MESSAGE_TABLE_NAME);
        Record r = t.createRecord();
        r.put("type", message.type);
        r.put("order_id", message.orderId);
        r.put("teacher_id", message.teacherId);
        r.put("user_id", message.userId);

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                saveCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Updates price and booking_duration on an existing order. The record is built from orderId
     * alone, and only these two fields are put on it before the save.
     */
    public static void updateOrder(String orderId, float price, int bookingDuration, final LoadCallback<String> saveCallback) {
        Table t = new Table(ORDER_TABLE_NAME);

        Record r = t.fetchWithoutData(orderId);
        r.put("price", price);
        r.put("booking_duration", bookingDuration);

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                String orderId = data.getString("_id");
                saveCallback.onResponse(orderId);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Sets order_status through a batch update whose query matches _id, so every matching row is
     * updated; with a unique id that is one row. The BatchResult is passed on unchanged.
     */
    public static void updateOrderStatus(int status, String orderId, final LoadCallback<BatchResult> updateCallback) {
        Table t = new Table(ORDER_TABLE_NAME);
        Where w = new Where();
        w.equalTo("_id", orderId);
        Query q = new Query();
        q.put(w);

        // This record only carries the new value and serves as the update template; it is not
        // saved on its own.
        Record r = t.createRecord();
        r.put("order_status", status);

        t.batchUpdateInBackground(q, r, new BaseCallback<BatchResult>() {
            @Override
            public void onSuccess(BatchResult data) {
                updateCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                updateCallback.onError(throwable);
            }
        });
    }

    /**
     * Writes push_token on the given user object and then saves it. The object is changed locally
     * before the save, whether or not the save succeeds.
     */
    public static void updateUserPushToken(CurrentUser u, String token, final LoadCallback<Record> saveCallback) {
        u.put("push_token", token);
        u.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                saveCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Calls random_user_info with no payload. Success means code 0, and that code is the value
     * delivered.
     */
    public static void randomUserInfo(final LoadCallback<Integer> callback) {
        BaaS.invokeCloudFunc("random_user_info", null, null, new BaseCallback<CloudFuncResp>() {
            @Override
            public void onSuccess(CloudFuncResp data) {
                if (data.getCode() == 0) {
                    callback.onResponse(data.getCode());
                } else {
                    int errCode = data.getCode();
                    callback.onError(new Throwable("randomUserInfo error code:" + errCode));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onError(throwable);
            }
        });
    }

    /**
     * Posts a comment through post_topic_comment with the current user's id. commentCountId is
     * forwarded as comment_count_id alongside the topic id.
     */
    public static void postTopicComment(String topicId, String commentCountId, String comment,
                                        final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("user_id", THApplication.getCurrentUser().getId());
        in.addProperty("topic_id", topicId);
        in.addProperty("comment_count_id", commentCountId);
        in.addProperty("comment", comment);

        BaaS.invokeCloudFunc("post_topic_comment", in.toString(), null,
                new BaseCallback<CloudFuncResp>() {
            @Override
            public void onSuccess(CloudFuncResp data) {
                if (data.getCode() == 0) {
                    saveCallback.onResponse(data.getCode());
                } else {
                    int errCode = data.getCode();
                    saveCallback.onError(new Throwable("postTopicComment error code:" + errCode));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Like and unlike share one payload shape (user_id, topic_id, like_count_id) and differ only
     * in which cloud function is called.
     */
    public static void postTopicLike(String topicId, String likeCountId, final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("user_id", THApplication.getCurrentUser().getId());
        in.addProperty("topic_id", topicId);
        in.addProperty("like_count_id", likeCountId);

        BaaS.invokeCloudFunc("post_topic_like", in.toString(), null,
                new BaseCallback<CloudFuncResp>() {
            @Override
            public void onSuccess(CloudFuncResp data) {
                if (data.getCode() == 0) {
                    saveCallback.onResponse(data.getCode());
                } else {
                    int errCode = data.getCode();
                    saveCallback.onError(new Throwable("postTopicLike error code:" + errCode));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Mirror of postTopicLike that calls post_topic_unlike. Its failures carry their own message
     * prefix, so the two can be told apart in errors.
     */
    public static void postTopicUnLike(String topicId, String likeCountId, final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("user_id", THApplication.getCurrentUser().getId());
        in.addProperty("topic_id", topicId);
        in.addProperty("like_count_id", likeCountId);

        BaaS.invokeCloudFunc("post_topic_unlike", in.toString(), null,
                new BaseCallback<CloudFuncResp>() {
                    @Override
                    public void onSuccess(CloudFuncResp data) {
                        if (data.getCode() == 0) {
                            saveCallback.onResponse(data.getCode());
                        } else {
                            int errCode = data.getCode();
                            saveCallback.onError(new Throwable("postTopicUnLike error code:" + errCode));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        saveCallback.onError(throwable);
                    }
                });
    }

    /**
     * Writes a teacher_comment whose ids are taken from the order rather than the current user, so
     * order.id, teacherId and userId must be filled. rating is stored as given, with no range
     * check here.
     */
    public static void postTeacherComment(Order order, int rating, String comment,
                                          final LoadCallback<Record> saveCallback) {
        Table t = new Table(TEACHER_COMMENT_TABLE_NAME);
        Record r = t.createRecord();
        r.put("order_id", order.id);
        r.put("teacher_id", order.teacherId);
        r.put("user_id", order.userId);
        r.put("rating", rating);
        r.put("comment", comment);

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                saveCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * Follows a teacher through post_teacher_follow, sending the user, teacher, teacher-info and
     * follow-count ids.
     */
    public static void postTeacherFollow(String teacherId, String infoId, String followCountId,
                                         final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("user_id", THApplication.getCurrentUser().getId());
        in.addProperty("teacher_id", teacherId);
        in.addProperty("teacher_info_id", infoId);
        in.addProperty("follow_count_id", followCountId);

        BaaS.invokeCloudFunc("post_teacher_follow", in.toString(), null,
                new BaseCallback<CloudFuncResp>() {
                    @Override
                    public void onSuccess(CloudFuncResp data) {
                        if (data.getCode() == 0) {
                            saveCallback.onResponse(data.getCode());
                        } else {
                            int errCode = data.getCode();
                            saveCallback.onError(new Throwable("postTeacherFollow error code:" + errCode));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        saveCallback.onError(throwable);
                    }
                });
    }

    /**
     * Unlike the follow call, this sends no teacher_info_id, only user_id, teacher_id and
     * follow_count_id.
     */
    public static void postTeacherUnFollow(String teacherId, String followCountId,
                                           final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("user_id", THApplication.getCurrentUser().getId());
        in.addProperty("teacher_id", teacherId);
        in.addProperty("follow_count_id", followCountId);

        BaaS.invokeCloudFunc("post_teacher_unfollow", in.toString(), null,
                new BaseCallback<CloudFuncResp>() {
                    @Override
                    public void onSuccess(CloudFuncResp data) {
                        if (data.getCode() == 0) {
                            saveCallback.onResponse(data.getCode());
                        } else {
                            int errCode = data.getCode();
                            saveCallback.onError(new Throwable("postTeacherUnFollow error code:" + errCode));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        saveCallback.onError(throwable);
                    }
                });
    }

    /**
     * Sends teacher_info_id, the bookedTime string as given (under key "bookedtime") and the
     * duration to post_teacher_add_bookedtime; bookedTime is not format-checked here.
     */
    public static void postTeacherAddBookedTime(String teacherInfoId, String bookedTime, int bookedDuration,
                                                final LoadCallback<Integer> saveCallback) {
        JsonObject in = new JsonObject();
        in.addProperty("teacher_info_id", teacherInfoId);
        in.addProperty("bookedtime", bookedTime);
        in.addProperty("duration", bookedDuration);

        BaaS.invokeCloudFunc("post_teacher_add_bookedtime", in.toString(), null,
                new BaseCallback<CloudFuncResp>() {
                    @Override
                    public void onSuccess(CloudFuncResp data) {
                        if (data.getCode() == 0) {
                            saveCallback.onResponse(data.getCode());
                        } else {
                            int errCode = data.getCode();
                            saveCallback.onError(new Throwable("postTeacherAddBookedTime error code:" + errCode));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        saveCallback.onError(throwable);
                    }
                });
    }

    /**
     * Creates a withdrawal record with teacher_id from the signed-in user. The amount is stored as
     * the given float without rounding, unlike updateTeacherRevenue.
     */
    public static void postWithdrawal(String teacherInfoId, float money, final LoadCallback<Record> saveCallback) {
        Table t = new Table(WITHDRAWAL_TABLE_NAME);
        Record r = t.createRecord();
        r.put("teacher_id", THApplication.getCurrentUser().getId());
        r.put("teacher_info_id", teacherInfoId);
        r.put("amount", money);

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                saveCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });

    }

    /**
     * Adds price, rounded to an int, to the balance field of the teacher record with id teacherId.
     * It uses incrementBy rather than writing a total computed on the client.
     */
    public static void updateTeacherRevenue(String teacherId, float price, final LoadCallback<Record> saveCallback) {
        Table t = new Table(TEACHER_TABLE_NAME);
        Record r = t.fetchWithoutData(teacherId);
        // Adding 0.5 and then truncating rounds half up for non-negative prices: 12.5 → 13 and
        // 12.49 → 12. For negative prices the cast truncates toward zero, e.g. -2.7 → -2.2 → -2.
        int value = (int)(price + 0.5f);
        r.incrementBy("balance", value);

        r.saveInBackground(new BaseCallback<Record>() {
            @Override
            public void onSuccess(Record data) {
                saveCallback.onResponse(data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                saveCallback.onError(throwable);
            }
        });
    }

    /**
     * The one callback type for every call here. Each success or failure path above ends in a
     * single call to onResponse or onError, and the parameter named list also carries single
     * objects, codes, ids and records.
     */
    public interface LoadCallback<T> {
        void onResponse(T list);

        void onError(Throwable throwable);
    }

}
