/*
 * Fills a ListView with one channel's recordings, fetched as JSON from a URL and grouped by date.
 * The constructor builds an adapter that draws day header rows (DayAsBroadcast) and broadcast
 * rows, sets up click handling, then starts the request. On success, composeSingleRecordings and
 * composeRecordingForDay build sorted RecordingDay objects, and setModel flattens them into the
 * adapter with one header before each day's broadcasts. With a BroadcastExecutor, clicking a
 * broadcast row passes that row and the channel id to it; without one, rows are not clickable. A
 * previously chosen broadcast id, if given, is scrolled into view after loading.
 */
package com.velvilor.player.activities;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvilor.player.R;
import com.velvilor.player.components.NoopHttpResponseHandler;
import com.velvilor.player.model.Broadcast;
import com.velvilor.player.model.BroadcastExecutor;
import com.velvilor.player.model.RecordingDay;
import com.velvilor.HttpUtils;
import com.velvilor.activities.VelvilorBaseActivity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListRecordings {
  private final VelvilorBaseActivity parentActivity;

  private ListView mainView;
  private ArrayAdapter<Broadcast> adapter;
  /**
   * Maps an adapter position to the broadcast and channel id shown there. getView fills it only
   * for clickable rows, and only as they are drawn, so positions not yet drawn and header
   * positions have no entry.
   */
  private Map<Integer, Pair<Broadcast, String>> stored = new LinkedHashMap<Integer, Pair<Broadcast, String>>();
  /**
   * Broadcast id to reselect once the list loads; null means nothing to reselect.
   */
  private Integer previousSelection;
  private static final long MSECS_IN_DAY = TimeUnit.DAYS.toMillis(1);
  /**
   * Null means rows are not clickable; startRecording is only reached when it is set.
   */
  private BroadcastExecutor startBroadcastExecutor;

  ListRecordings(VelvilorBaseActivity parentActivity, ListView mainView,
      final String cid, String url, BroadcastExecutor startBroadcastExecutor, String previousSelection) {
    this.parentActivity = parentActivity;
    this.startBroadcastExecutor = startBroadcastExecutor;

    // Integer.parseInt throws NumberFormatException for a non-numeric string, so callers must pass
    // digits or null.
    this.previousSelection = previousSelection == null ? null : Integer.parseInt(previousSelection);
    this.mainView = mainView;

    // This might be null - null means not clickable
    stored.clear();

    final boolean hasExecutor = startBroadcastExecutor != null;

    LayoutInflater mInflater = parentActivity.getLayoutInflater();
    final boolean itemsClickable = hasExecutor;

    adapter =
        new ArrayAdapter<Broadcast>(parentActivity, R.layout.recordings_list_item) {
          Drawable savedBackground;
          // Returning false here makes the ListView ask isEnabled for each row.
          @Override
          public boolean areAllItemsEnabled() {
            // true if all items are selectable
            return false;
          }

          // Header rows report disabled, so the ListView does not highlight them or send item
          // clicks for them.
          @Override
          public boolean isEnabled(int position) {
            Broadcast rowItem = getItem(position);

            // True if the item is not a category
            return !(rowItem instanceof DayAsBroadcast);
          }

          @NonNull
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled. savedBackground is taken from each freshly inflated view, and
            // broadcast rows get it back, because a recycled header view had its background
            // replaced.
            if (convertView == null) {
              convertView = mInflater.inflate(R.layout.recordings_list_item, null);
              holder = new ViewHolder();
              holder.startTime = convertView.findViewById(R.id.bcTime);
              holder.title = convertView.findViewById(R.id.bcTitle);

              convertView.setTag(holder);

              savedBackground = convertView.getBackground();
            } else {
              holder = (ViewHolder) convertView.getTag();
            }

            final View convertViewToPass = convertView;

            final Broadcast rowItem = getItem(position);

            holder.startTime.setText(rowItem.time);
            holder.title.setText(rowItem.name);

            // A recycled view may have shown the other kind of row, so each branch resets the text
            // style, background and click listener.
            if (!(rowItem instanceof DayAsBroadcast)) {
              holder.startTime.setTextAppearance(parentActivity, R.style.recording);
              holder.title.setTextAppearance(parentActivity, R.style.recording);
              convertView.setClickable(itemsClickable);

              convertView.setBackground(savedBackground);

              if (itemsClickable) {
                // The item-click listener on the list looks up this position entry.
                stored.put(position, new Pair<Broadcast, String>(rowItem, cid));
                convertView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    startRecording(convertViewToPass, rowItem, cid);
                  }
                });
              }
            } else {
              convertView.setBackground(parentActivity.getResources().getDrawable(R.drawable.program_day));

              holder.startTime.setTextAppearance(parentActivity, R.style.dayOfWeek);
              holder.title.setTextAppearance(parentActivity, R.style.dayOfWeek);
              // Clears a listener left behind when this view last showed a broadcast row.
              convertView.setOnClickListener(null);
            }

            return convertView;
          }

          class ViewHolder {
            TextView startTime;
            TextView title;
          }
        };

    mainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Positions that are headers or have not been drawn yet map to null and are ignored.
        Pair<Broadcast, String> recording = stored.get(position);
        if (recording != null)
          startRecording(view, recording.first, recording.second);
      }
    });

    mainView.setAdapter(adapter);

    // hasExecutor also serves as the reverse flag: with an executor, days come newest first;
    // without one, oldest first.
    fetchRecordings(url, cid, hasExecutor);
  }

  /**
   * The highlight background stays until getView rebinds the view and restores savedBackground.
   */
  private void startRecording(View view, Broadcast rowItem, String cid) {
    view.setBackground(parentActivity.getResources().getDrawable(R.drawable.cornersgreener));
    startBroadcastExecutor.startBroadcast(rowItem, cid);
  }

  private void fetchRecordings(String url, String cid, final boolean reverseBroadcasts) {
    RequestParams params = new RequestParams();
    params.add("cid", "" + cid);
    params.add("limit", "0");
    HttpUtils.get(url, params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers,
          JSONObject response) {
        try {
          // The response is keyed by channel id. A missing key throws JSONException, so the error
          // toast is shown and the list stays as it was.
          JSONObject recordingsObject = response.getJSONObject(cid + "");
          List<RecordingDay> allRecordings = composeSingleRecordings(recordingsObject, reverseBroadcasts);
          setModel(allRecordings);
        } catch (JSONException e) {
          parentActivity.showCenteredToast(R.string.errorFetchingProgramme);

          Log.e("velvilor", "Error processing recording list.", e);
        }
      }

      @Override
      public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
          String responseString, Throwable error) {
        NoopHttpResponseHandler.fail(parentActivity, statusCode, headers, responseString, error);
      }
    }, parentActivity.getAppDelegate());
  }

  private void sortRecordings(List<RecordingDay> allRecordings, final boolean reverseBroadcasts) {
    Collections.sort(allRecordings, new Comparator<RecordingDay>() {
      public int compare(RecordingDay t1, RecordingDay t2) {
        // Stamps count whole days since the epoch. Example: 19000 minus 19001 gives -1; with the
        // reverse flag this becomes 1, so the later day sorts first.
        int ret = t1.stamp - t2.stamp;
        return (reverseBroadcasts ? -1 : 1) * ret;
      }
    });

    Comparator<Broadcast> comparator = new Comparator<Broadcast>() {
      @Override
      public int compare(Broadcast o1, Broadcast o2) {
        // Broadcasts within a day are always sorted by ascending minute stamp, whatever the
        // reverse flag says.
        return o1.timeStamp - o2.timeStamp;
      }
    };
    for (RecordingDay recordingDay : allRecordings) {
      Collections.sort(recordingDay.broadcasts, comparator);
    }
  }

  private void setModel(List<RecordingDay> allRecordings) {

    Locale bgLocale = new Locale("bg");
    // getWeekdays is indexed by Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, and
    // index 0 is empty, so dayOfWeek can be used directly.
    String[] days = new DateFormatSymbols(bgLocale).getWeekdays();

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat reFormat = new SimpleDateFormat("dd/MM", bgLocale);

    Calendar c = Calendar.getInstance();

    adapter.clear();
    Integer selectedPosition = null;
    for (int i = 0; i < allRecordings.size(); i++) {
      RecordingDay recordingDay = allRecordings.get(i);

      // If the date fails to parse, both header texts fall back to the raw date key.
      String day = recordingDay.date;
      String toDislay = day;
      Date date = null;
      try {
        date = format.parse(recordingDay.date);
        toDislay = reFormat.format(date);

        c.setTime(date);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        day = days[dayOfWeek];
      } catch (ParseException e) {
        Log.e("velvilor", e.getMessage());
      }

      // DayAsBroadcast takes (time, name), so the dd/MM date goes in the time column and the
      // weekday name in the title column. capitalize upper-cases the first letter of each word.
      Broadcast forDay = new DayAsBroadcast(WordUtils.capitalize(toDislay), WordUtils.capitalize(day));
      adapter.add(forDay);

      for (int j = 0; j < recordingDay.broadcasts.size(); j++) {
        Broadcast broadcast = recordingDay.broadcasts.get(j);
        adapter.add(broadcast);

        if (previousSelection != null && previousSelection.equals(broadcast.bid)) {
          // After add, getCount is one past the new item's index, and doSelectPreviousRecording
          // subtracts one. If the id appears more than once, the last match wins.
          selectedPosition = adapter.getCount();
        }
      }
    }

    mainView.requestFocusFromTouch();
    if (selectedPosition != null) {
      doSelectPreviousRecording(selectedPosition);
    }
  }

  private void doSelectPreviousRecording(Integer selectedPosition) {
    final WindowManager wm = (WindowManager) parentActivity
        .getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    final Point size = new Point();
    display.getSize(size);
    // The selected row is placed half of the display height below the top of the list; the display
    // size is used, not the list's own height.
    final int height = size.y;

    mainView.setSelection(selectedPosition - 1);
    mainView.smoothScrollToPositionFromTop(selectedPosition - 1, height / 2, 0);
  }

  private List<RecordingDay> composeSingleRecordings(JSONObject response,
      boolean reverseBroadcasts) {
    Iterator<String> dates = response.keys();
    List<RecordingDay> ret = new LinkedList<RecordingDay>();
    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");

    while (dates.hasNext()) {
      try {
        String next = dates.next();

        // This should work, but let's be defensive anyway
        int stamp = 0;
        try {
          Date date = parser.parse(next);
          // Milliseconds divided by one day give whole days since the epoch; for example,
          // 172,800,000 ms gives stamp 2.
          stamp = (int) (date.getTime() / MSECS_IN_DAY);
        } catch (ParseException e) {
          // Do nothing
        }

        JSONArray data = response.getJSONArray(next);
        List<Broadcast> broadcasts = composeRecordingForDay(data);
        RecordingDay recording = new RecordingDay(next, broadcasts, stamp);
        ret.add(recording);
      } catch (JSONException e) {
        Log.e("velvilor", e.getMessage());
        e.printStackTrace();
      }
    }

    sortRecordings(ret, reverseBroadcasts);

    // Read-only view; setModel only reads from it.
    return Collections.unmodifiableList(ret);
  }

  private List<Broadcast> composeRecordingForDay(JSONArray data) {
    List<Broadcast> ret = new LinkedList<Broadcast>();
    // Parsing time only gives milliseconds since the epoch's first day. With a UTC default zone,
    // "07:30:00" gives 27,000,000 ms, and dividing by 60000 gives timeStamp 450.
    SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

    for (int i = 0; i < data.length(); i++) {
      try {
        JSONObject singleData = data.getJSONObject(i);
        String time = singleData.getString("time");

        // If the time fails to parse, the row shows "??:??" and gets stamp 0, which sorts it first
        // in its day.
        String displayTime = "??:??";
        int timeStamp = 0;
        try {
          Date dd = parser.parse(time);
          timeStamp = (int) (dd.getTime() / 60000L);

          displayTime = formatter.format(dd);
        } catch (ParseException e) {
          Log.e("velvilor", "Error parsing:" + e.getMessage());
        }

        String name = singleData.getString("name");
        // isNull is true for both a missing key and JSON null, so either one gives a null bid or
        // url instead of an exception.
        Integer bid = singleData.isNull("bid") ? null : singleData.getInt("bid");
        String url = singleData.isNull("url") ? null : singleData.getString("url");
        Broadcast bcast = new Broadcast(displayTime, timeStamp, name, url, bid);
        ret.add(bcast);
      } catch (JSONException e) {
        Log.e("velvilor", e.getMessage());
        e.printStackTrace();
      }
    }

    return ret;
  }

  /**
   * Marks a header row, so days and broadcasts can share one adapter; stamp is 0 and url and bid
   * are null.
   */
  private class DayAsBroadcast extends Broadcast {

    DayAsBroadcast(String time, String name) {
      super(time, 0, name, null, null);
    }
  }
}
