/*
 * Shows one room, tag or club page as an endlessly paged topic list. The page kind and room name
 * come from the host intent's url. loadTopics builds a form-encoded POST body for the matching
 * endpoint and runs TopicLoadTask on MainActivity.threadPool. Its onPostExecute filters the
 * returned topics, appends them to the topics array and notifies TopicAdapter, which reads that
 * same array by position: index 0 may be a null placeholder for a padding header, and empty
 * objects mark ad rows. lastId and hasMore carry paging state between calls, and
 * resetWithTopicType clears them and rebuilds the list.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.melnykov.fab.FloatingActionButton;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListFragment extends Fragment {

    public ObservableRecyclerView topicList;
    /**
     * Topic type sent as dataSend[topic_type][type]; starts as "0" and is replaced by
     * resetWithTopicType when given a non-null type.
     */
    public String topicType = "0";
    View rootView;
    String roomName = "";
    String url = "";
    /**
     * Backing array shared with TopicAdapter; each load appends to it, and resetWithTopicType
     * swaps in a new empty array before a new adapter is built.
     */
    JSONArray topics = new JSONArray();
    /**
     * Paging cursor copied from the last reply's last_id_current_page and sent back with the next
     * request; set back to "0" on reset.
     */
    String lastId = "0";
    /**
     * hasMore turns false when a reply has more equal to N, after which loadTopics returns at
     * once; isTagPage and isClubPage follow the url prefix.
     */
    boolean hasMore = true, isTagPage, isClubPage;
    /**
     * Only the latest load is referenced; each loadTopics call overwrites it.
     */
    AsyncTask<String, String, String> loadTask;
    public LinearLayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    EndlessRecyclerScrollListener scrollListener;
    SwipeRefreshLayout swipeRefresh;
    FloatingActionButton fab;
    /**
     * Header view that occupies index 0 on plain room pages; null on tag and club pages, which
     * then get no placeholder entry.
     */
    View paddingView = null;
    /**
     * Set in onActivityCreated and checked by setupRecyclerView, so setup waits until the fragment
     * has its activity.
     */
    Activity activity;

    /**
     * Builds a fresh adapter and layout manager over the current topics array and replaces the
     * paging scroll listener. It returns early until both onCreateView and onActivityCreated have
     * run, which is why onActivityCreated calls it last.
     */
    private void setupRecyclerView() {
        if (rootView == null || activity == null)
            return;
        if (topicList == null)
            return;
        if (isClubPage || isTagPage)
            paddingView = null;
        else
            paddingView = LayoutInflater.from(getActivity()).inflate(R.layout.padding, null);
        adapter = new TopicAdapter(topics, paddingView);
        topicList.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());

        topicList.setLayoutManager(layoutManager);
        fab.setOnClickListener(new ScrollToTopClickListener3(this));
        // The paging listener is tied to the layout manager just created, so the old one is
        // removed first; otherwise a reset would leave two listeners that both request pages.
        if (scrollListener != null)
            topicList.removeOnScrollListener(scrollListener);
        scrollListener = new TopicListPagingListener(this, layoutManager);
        topicList.addOnScrollListener(scrollListener);

        // An empty array starts page 1 here; after resetWithTopicType this is the step that
        // reloads the list.
        if (topics.length() == 0)
            loadTopics(1);
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the worker thread, and a cancelled AsyncTask does not run
        // onPostExecute, so no reply touches views after destruction.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // The url is read from the intent on a fresh start or when none is stored yet; on
        // recreation with a url already set, the earlier page kind and room name are kept.
        if (url.equals("") || savedInstanceState == null) {
            url = getActivity().getIntent().getStringExtra("url");
            isTagPage = url.matches("^/tag/.*");
            isClubPage = url.matches("^/club/.*");
            // The room name is the third slash-separated piece: "/tag/foo" splits into "", "tag"
            // and "foo", so index 2 gives "foo".
            roomName = url.split("/")[2];
            // A room named all is sent to the server as the literal text undefined.
            if (roomName.equals("all"))
                roomName = "undefined";
        }
        // Room pages start the refresh spinner at the top and let it travel two tab heights; tag
        // and club pages start it one tab height above and end one tab height down.
        if (!isTagPage && !isClubPage)
            swipeRefresh.setProgressViewOffset(false, 0, (int) getResources().getDimension(R.dimen.tab_height) * 2);
        else
            swipeRefresh.setProgressViewOffset(false, -(int) (getResources().getDimension(R.dimen.tab_height)), (int) (getResources().getDimension(R.dimen.tab_height)));

        // The spinner is shown only for an empty list; TopicLoadTask.onPostExecute turns it off
        // whether or not the load worked.
        if (topics.length() == 0)
            swipeRefresh.setRefreshing(true);

        setupRecyclerView();
    }

    public TopicListFragment newInstance() {
        TopicListFragment fragment = new TopicListFragment();
        return fragment;
    }

    /**
     * Endpoint for room pages; tag and club pages use sibling endpoints written inline in
     * loadTopics with the same t value.
     */
    static final String ROOM_TOPICS_URL = "https://pantip.com/forum/topic/ajax_json_all_topic_info_loadmore?t=0.757958052912727";

    /** A room page's request: page currentPage of roomName's topics of topicType, older than lastId. */
    static String roomTopicsRequest(String lastId, String roomName, String topicType, String defaultTopicType, int currentPage) {
        // In String.format %% yields a literal %, so %%5B and %%5D become %5B and %5D, the encoded
        // brackets; for room food the field reads dataSend%5Broom%5D=food. Only roomName is
        // URL-encoded; the other values are inserted as given.
        return String.format("last_id_current_page=%s" +
                "&dataSend%%5Broom%%5D=%s" +
                "&dataSend%%5Btopic_type%%5D%%5Btype%%5D=%s" +
                "&dataSend%%5Btopic_type%%5D%%5Bdefault_type%%5D=%s" +
                "&thumbnailview=false" +
                "&current_page=%s", lastId, URLEncoder.encode(roomName), topicType, defaultTopicType, currentPage);
    }

    /**
     * Sends the request for page currentPage asynchronously and does nothing once hasMore is
     * false. The default type is "1" when topicType is "0" and "0" otherwise, so it never equals
     * the requested type: topicType "3" sends default "0".
     */
    public void loadTopics(int currentPage) {
        if (!hasMore)
            return;
        String defaultTopicType = "0";
        if (topicType.equals(defaultTopicType))
            defaultTopicType = "1";
        String json_url = "", requestData;
        // Tag and club requests both put roomName under dataSend[tag]; only the endpoint differs
        // between them.
        if (isTagPage) {
            json_url = "https://pantip.com/forum/topic/ajax_json_all_topic_tag?t=0.757958052912727";
            requestData = String.format("last_id_current_page=%s" +
                    "&dataSend%%5Btag%%5D=%s" +
                    "&dataSend%%5Btopic_type%%5D%%5Btype%%5D=%s" +
                    "&dataSend%%5Btopic_type%%5D%%5Bdefault_type%%5D=%s" +
                    "&thumbnailview=false" +
                    "&current_page=%s", lastId, URLEncoder.encode(roomName), topicType, defaultTopicType, currentPage);
        } else if (isClubPage) {
            json_url = "https://pantip.com/forum/topic/ajax_json_all_topic_club?t=0.757958052912727";
            requestData = String.format("last_id_current_page=%s" +
                    "&dataSend%%5Btag%%5D=%s" +
                    "&dataSend%%5Btopic_type%%5D%%5Btype%%5D=%s" +
                    "&dataSend%%5Btopic_type%%5D%%5Bdefault_type%%5D=%s" +
                    "&thumbnailview=false" +
                    "&current_page=%s", lastId, URLEncoder.encode(roomName), topicType, defaultTopicType, currentPage);
        } else {
            json_url = ROOM_TOPICS_URL;
            requestData = roomTopicsRequest(lastId, roomName, topicType, defaultTopicType, currentPage);
        }

        // placeholder entry for the padding header row
        if (currentPage == 1 && paddingView != null && topics.length() == 0)
            topics.put(null);

        // Runs on the shared pool. The task stays referenced so onDestroy and resetWithTopicType can cancel it.
        loadTask = new TopicLoadTask(requestData, getActivity()).executeOnExecutor(MainActivity.threadPool, json_url);
    }

    /**
     * For a logged-in user whose reply has tagIn, replaces MainActivity.favoriteTags and
     * disabledTags with the server's lists; tagOut must then also be present, or getJSONArray
     * throws and the whole reply is reported as an error. Replies without tagIn leave both sets
     * unchanged.
     */
    static void readMemberTags(JSONObject item) throws JSONException {
        if (MyApplication.settings.getBoolean("is_login", false) && item.has("tagIn")) {
            JSONArray tagIn = item.getJSONArray("tagIn");
            JSONArray tagOut = item.getJSONArray("tagOut");
            // Clearing before filling means a tag removed on the server also disappears locally.
            MainActivity.favoriteTags.clear();
            for (int i = 0; i < tagIn.length(); i++)
                MainActivity.favoriteTags.add(tagIn.getString(i));
            MainActivity.disabledTags.clear();
            for (int i = 0; i < tagOut.length(); i++)
                MainActivity.disabledTags.add(tagOut.getString(i));
            // An empty list gets one fixed placeholder entry, so neither set is ever left empty
            // after an update.
            if (MainActivity.favoriteTags.size() == 0)
                MainActivity.favoriteTags.add("ไม่มี");
            if (MainActivity.disabledTags.size() == 0)
                MainActivity.disabledTags.add("ไม่มี");
        }
    }

    /**
     * Only inflates views and wires the refresh and scroll callbacks; the adapter and first load
     * wait for onActivityCreated, which reads the intent url.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_topic_list, container, false);

        topicList = rootView.findViewById(R.id.lv_TopicList);
        topicList.setHasFixedSize(false);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new TopicRefreshListener(this));

        MyApplication.applyRefreshColors(swipeRefresh);

        fab = rootView.findViewById(R.id.fab);

        Activity activity = getActivity();
        // List scrolls drive the host's hiding top bar only when the activity implements
        // ObservableScrollViewCallbacks and auto_hide_top_bar is on, which it is by default.
        if (activity instanceof ObservableScrollViewCallbacks && MyApplication.settings.getBoolean("auto_hide_top_bar", true)) {
            topicList.setTouchInterceptionViewGroup((ViewGroup) activity.findViewById(R.id.container));
            topicList.setScrollViewCallbacks((ObservableScrollViewCallbacks) activity);
        }
        return rootView;
    }

    /**
     * Restarts the list for a new topic type; a null type keeps the current one, so the call also
     * serves as a plain reload.
     */
    public void resetWithTopicType(String type) {
        // Without getActivity() the filter cannot be applied, so only a toast is shown.
        if (getActivity() == null) {
            MyApplication.showShortToast("ไม่สามารถกรองกระทู้ได้ โปรดเลือกแท็บกระทู้ก่อน");
            return;
        }

        if (type != null)
            topicType = type;
        // An unfinished load of the old list must not add its page to the new one.
        if (loadTask != null)
            loadTask.cancel(true);
        // lastId and hasMore return to their start values so the next request is page 1 with no
        // cursor.
        lastId = "0";
        hasMore = true;
        int oldSize = topics.length() - 1;
        topics = new JSONArray();
        if (adapter != null)
            adapter.notifyItemRangeRemoved(0, oldSize);
        // The new array is empty, so setupRecyclerView builds a new adapter over it and loads page
        // 1, which adds the padding placeholder again when one is used.
        setupRecyclerView();
    }

    /**
     * Binds the topics array by position into three row kinds: a padding header, an ad row and a
     * topic card. It keeps the array it was given, so appends made to that same array show up
     * after a notify call.
     */
    public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // enclosing fragment, reached by the item click listener
        final TopicListFragment fragment = TopicListFragment.this;
        JSONArray topics;
        private View paddingView;
        /**
         * Highest position animated so far; starting at -1 lets position 0 animate, and rows
         * scrolled back into view are not animated again.
         */
        private int lastAnimatedPosition = -1;

        TopicAdapter(JSONArray topicArray, View padding) {
            topics = topicArray;
            paddingView = padding;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 reuses the single padding view, and type 2 makes an ad row only for unpaid
            // users; any other case, including type 2 for a paid user, becomes a topic card.
            if (viewType == 0 && paddingView != null)
                return new PaddingHolder(paddingView);
            if (viewType == 2 && !MyApplication.settings.getBoolean("is_paid", false))
                return new AdHolder(MyApplication.inflateAdItem(parent));
            CardView view = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.topics_item, parent, false);
            return new TopicHolder(view);
        }

        @Override
        public int getItemCount() {
            return topics.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder boundHolder, int position) {
            try {
                // Padding and ad rows carry no data, so binding stops before any JSON is read.
                if (boundHolder instanceof PaddingHolder)
                    return;
                if (boundHolder instanceof AdHolder) {
                    return;
                }

                final JSONObject item = topics.getJSONObject(position);
                final TopicHolder holder = (TopicHolder) boundHolder;

                TextView tvTopicName = holder.cardView.findViewById(R.id.topic_name);
                final ImageView coverImage = holder.cardView.findViewById(R.id.cover_img);
                TextView tvCommentDiff = holder.cardView.findViewById(R.id.comment_diff);
                final ImageView topicIcon = holder.cardView.findViewById(R.id.topic_icon);
                // A recycled card may still show an old count, so the badge is hidden first and
                // shown again only when there are new comments.
                tvCommentDiff.setVisibility(View.GONE);

                boolean containsOnTag = item.has("have_on_tag");
                boolean containsOffTag = item.has("have_off_tag");

                // An off tag takes precedence over an on tag, so a topic carrying both is dimmed
                // and greyed.
                if (containsOffTag) {
                    tvTopicName.setTextColor(MainActivity.disabledTagColor);
                    MyApplication.dimImages(coverImage, topicIcon);
                } else if (containsOnTag) {
                    tvTopicName.setTextColor(MainActivity.favoriteTagColor);
                    MyApplication.resetImagesAlpha(coverImage, topicIcon);
                } else {
                    tvTopicName.setTextColor(MainActivity.themeTextColor);
                    MyApplication.resetImagesAlpha(coverImage, topicIcon);
                }

                // A topic already in log_table is treated as read: it is dimmed and greyed even
                // when tagged, and the badge shows comments added since then. With 42 comments now
                // and 30 logged, the badge reads 12; no change or a drop shows no badge.
                if (item.has("_id") && MyApplication.settings.getBoolean("change_topic_color", true)) {
                    Cursor historyCursor = MyApplication.database.rawQuery("SELECT count1 FROM log_table WHERE topic_id = ?", new String[]{item.getString("_id")});
                    try {
                        if (historyCursor.getCount() > 0) {
                            historyCursor.moveToFirst();
                            int lastViewTopicComments = historyCursor.getInt(0);
                            int commentDiff = item.getInt("comments") - lastViewTopicComments;
                            if (commentDiff > 0) {
                                tvCommentDiff.setText(String.valueOf(commentDiff));
                                tvCommentDiff.setVisibility(View.VISIBLE);
                            }
                            MyApplication.dimImages(coverImage, topicIcon);
                            tvTopicName.setTextColor(MainActivity.disabledTagColor);
                        }
                    } finally {
                        // The cursor is closed even when reading its column or a JSON field
                        // throws.
                        if (historyCursor != null)
                            historyCursor.close();
                    }
                }

                // The not-found entry that TopicLoadTask makes when a reply has no topic array
                // shows only its text, with the vote and comment images hidden.
                if (item.has("disp_topic") && item.getString("disp_topic").equals(TopicListFragment.this.getString(R.string.txt_not_found))) {
                    tvTopicName.setText(TopicListFragment.this.getString(R.string.txt_not_found));
                    holder.cardView.findViewById(R.id.image_vote).setVisibility(View.GONE);
                    holder.cardView.findViewById(R.id.image_comment).setVisibility(View.GONE);
                } else {
                    TextView tvTopicAuthor = holder.cardView.findViewById(R.id.topic_author);
                    TextView tvTopicDate = holder.cardView.findViewById(R.id.topic_date);
                    TextView tvVote = holder.cardView.findViewById(R.id.vote);
                    TextView tvComment = holder.cardView.findViewById(R.id.comment);
                    if (item.has("cover_img") && !item.getString("cover_img").equals("") && MyApplication.settings.getBoolean("show_cover_image", true)) {
                        coverImage.setVisibility(View.VISIBLE);
                        // Clearing the bitmap first keeps a recycled card from showing the
                        // previous topic's cover while the cached image task loads.
                        coverImage.setImageBitmap(null);
                        new MainActivity.CachedImageTask(coverImage, TopicListFragment.this.getActivity()).executeOnExecutor(MainActivity.threadPool, item.getString("cover_img"));
                    } else
                        coverImage.setVisibility(View.GONE);

                    if (item.has("disp_topic"))
                        tvTopicName.setText(Html.fromHtml(item.getString("disp_topic")).toString());
                    tvTopicAuthor.setText(Html.fromHtml(item.getString("author")).toString());
                    tvTopicDate.setText(Display.formatThaiDate(item.getString("abbr_title")));
                    tvVote.setText(item.getString("votes"));
                    tvComment.setText(item.getString("comments"));

                    // A topic_type outside 1 to 6 leaves whatever icon the recycled view last had.
                    switch (item.getInt("topic_type")) {
                        case 1:
                            topicIcon.setImageResource(R.drawable.topic_type_chat);
                            break;
                        case 2:
                            topicIcon.setImageResource(R.drawable.topic_type_poll);
                            break;
                        case 3:
                            topicIcon.setImageResource(R.drawable.topic_type_question);
                            break;
                        case 4:
                            topicIcon.setImageResource(R.drawable.topic_type_star);
                            break;
                        case 5:
                            topicIcon.setImageResource(R.drawable.topic_type_news);
                            break;
                        case 6:
                            topicIcon.setImageResource(R.drawable.topic_type_shopping);
                            break;
                    }
                }
            } catch (Exception e) {
                MyApplication.showError(e, "102");
            }
            // This runs after the try, so it also applies when binding failed; the setting is off
            // by default.
            if (MyApplication.settings.getBoolean("enable_recycler_animation", false) && position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(TopicListFragment.this.getActivity(), R.anim.up_from_bottom);
                ((TopicHolder) boundHolder).cardView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }

        // 0 = padding header, 2 = ad row, 1 = topic
        @Override
        public int getItemViewType(int position) {
            // notificationIds is checked at position - 1, the same offset TopicLoadTask uses: if
            // it holds 5, the empty slot is appended at index 6 and getItemViewType(6) returns 2.
            if (position == 0 && paddingView != null)
                return 0;
            else if (MyApplication.notificationIds.contains(position - 1) && !MyApplication.settings.getBoolean("is_paid", false))
                return 2;
            else
                return 1;
        }

        /**
         * Wraps a topic card; the click listener is attached once here and finds its row from the
         * view's layout position at click time, so it stays correct after recycling.
         */
        public class TopicHolder extends RecyclerView.ViewHolder {
            public CardView cardView;

            TopicHolder(View v) {
                super(v);
                cardView = (CardView) v;
                cardView.setOnClickListener(new TopicClickListener2(this, TopicAdapter.this));
            }
        }

        /**
         * Holder for the shared padding header; it binds nothing.
         */
        class PaddingHolder extends RecyclerView.ViewHolder {
            PaddingHolder(View v) {
                super(v);
            }
        }

        /**
         * Holder for an inflated ad row, which onBindViewHolder leaves unchanged.
         */
        public class AdHolder extends RecyclerView.ViewHolder {

            public AdHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Posts the request body off the main thread and merges the reply into topics on the main
     * thread. Any failure comes back as an empty string, after a toast with the exception message
     * or a fixed connection-failed text.
     */
    private class TopicLoadTask extends AsyncTask<String, String, String> {
        Activity activity;
        String requestData;

        TopicLoadTask(String requestData, Activity activity) {
            this.activity = activity;
            this.requestData = requestData;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String result = MainActivity.postData(params[0], requestData);
                // An empty reply counts as a failure and gets the same connection-failed toast.
                if (result.equals(""))
                    publishProgress("Connection failed");
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = ex.getMessage();
                if (message != null)
                    publishProgress(message);
                else {
                    publishProgress("Connection failed");
                }
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress values are only error messages, each shown as a short toast.
            MyApplication.showShortToast(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            // On failure only the scroll listener's loading flag is cleared, so a later scroll can
            // ask again with the same lastId; a reply with content cancels any error toast still
            // shown.
            if (result.equals("")) {
                scrollListener.loading = false;
                return;
            } else
                MyApplication.shortToast.cancel();

            try {
                JSONObject content = new JSONObject(result);
                JSONObject item = content.getJSONObject("item");
                // The cursor moves only when the reply carries it, so the next page continues
                // after this one.
                if (item.has("last_id_current_page"))
                    lastId = item.getString("last_id_current_page");
                readMemberTags(item);
                // A reply with more equal to N stops all later loads until resetWithTopicType sets
                // hasMore again.
                if (item.getString("more").equals("N"))
                    hasMore = false;
                JSONArray topicArray = item.optJSONArray("topic");
                // A reply without a topic array becomes a single not-found entry, which
                // onBindViewHolder shows as a bare message card.
                if (topicArray == null) {
                    topicArray = new JSONArray()
                            .put(new JSONObject().put("disp_topic", getString(R.string.txt_not_found)));
                }

                // The room part of the url, with underscores turned into spaces, counts as
                // disabled when it is in disabledTags: "/tag/foo_bar" checks "foo bar". In a
                // disabled room, topics with off tags are still listed.
                boolean disabledRoom = MainActivity.disabledTags.contains(url.split("/")[2].replace("_", " "));
                // Authors for whom MainActivity.isBlockedAuthor is true and entries with activities_room
                // are skipped. Tags mark have_on_tag and have_off_tag for colouring in
                // onBindViewHolder.
                for (int i = 0; i < topicArray.length(); i++) {
                    JSONObject topic = topicArray.getJSONObject(i);
                    if (topic.has("author") && MainActivity.isBlockedAuthor(topic.getString("author")))
                        continue;
                    if (topic.has("activities_room"))
                        continue;
                    if (topic.has("tags")) {
                        JSONArray topicTags = topic.getJSONArray("tags");

                        boolean containOnTag = false, containOffTag = false;
                        for (int j = 0; j < topicTags.length(); j++) {
                            String tag = topicTags.getJSONObject(j).getString("tag");
                            if (MainActivity.favoriteTags.contains(tag)) {
                                topic.put("have_on_tag", true);
                                containOnTag = true;
                            }
                            if (MainActivity.disabledTags.contains(tag)) {
                                topic.put("have_off_tag", true);
                                containOffTag = true;
                            }
                        }
                        // A topic is dropped only when it has an off tag, no on tag, and the room
                        // is not disabled; topics with both kinds are kept and dimmed when bound.
                        if (containOffTag && !containOnTag && !disabledRoom)
                            continue;
                    }

                    // leave an empty slot for an ad row
                    if (MyApplication.notificationIds.contains(topics.length() - 1) && !MyApplication.settings.getBoolean("is_paid", false))
                        topics.put(new JSONObject());

                    // Skipped topics never enter the array, so positions stay continuous and the
                    // ad-slot check above keeps using the current length.
                    topics.put(topic);
                }

                // The adapter reads this same array, so one full refresh shows the appended topics
                // and ad slots together.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                MyApplication.showError(ex, "103");
            }
        }
    }
}
