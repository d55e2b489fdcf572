/*
 * Serves the lock screen's search box. It fetches a search list from a remote endpoint and caches
 * it in a local table, mirrors the device's launchable apps into a second table, and keeps a
 * history of chosen entries in a third. searchSuggestions merges cached remote entries, a
 * web-search entry and matching app names on a Filter worker thread, then hands the list to a
 * SuggestionCallback. Writes to the tables run in database transactions inside blocks that
 * synchronize on the same interned string literal, so those blocks run one at a time. A
 * SearchBackend must be constructed before buildParams is used for offer or cashback, because
 * those cases read the static context set by the constructor.
 */
package moo.locker.backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Filter;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moo.locker.ScreenLockManager;
import moo.locker.core.ApiClient;
import moo.locker.core.ApiResult;
import moo.locker.core.AppConfig;
import moo.locker.core.ErrorCode;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.database.AppEntity;
import moo.locker.database.AppTableDao;
import moo.locker.database.DaoSession;
import moo.locker.database.HistoryRecord;
import moo.locker.database.HistoryTableDao;
import moo.locker.database.SearchRecord;
import moo.locker.database.SearchTableDao;
import moo.locker.util.AppUtils;

public class SearchBackend {

  /**
   * Static and shared by all instances; each constructor call overwrites it, and the static
   * buildParams reads it for the user id.
   */
  private static Context appContext;
  private SearchTableDao searchTable = null;
  private AppTableDao appTable = null;
  private HistoryTableDao historyTable = null;

  /**
   * When no session opens, all three table fields stay null, and most methods below then skip
   * their work.
   */
  public SearchBackend(Context context) {
    appContext = context;
    DaoSession appDS = AppConfig.openDaoSession(context);
    if (appDS != null) {
      searchTable = appDS.getSearchTableDao();
      appTable = appDS.getAppTableDao();
      historyTable = appDS.getHistoryTableDao();
    }
  }

  /**
   * Returns 0 when the search table is unavailable; the long count is narrowed to int.
   */
  public int getSearchCount() {
    int count = 0;
    if (searchTable != null) {
      count = (int) searchTable.count();
    }
    return count;
  }

  /**
   * Makes a blocking network call and returns null when the request fails or the body is not valid
   * JSON. buildParams("search_query", null) falls into the default branch, so the request carries
   * op and view rather than ty.
   */
  public Search[] loadSearches() {
    Search[] output = null;

    final ApiResult apiResult = ApiClient.getInstance()
        .setUrl(getSearchUrl())
        .setParams(buildParams("search_query", null))
        .setTag(getLogTag(0))
        .execute();

    if (apiResult.isSuccess()) {
      try {
        output = AppConfig.getGson()
            .fromJson((String)apiResult.getData(), Search[].class);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
    }

    return output;
  }

  /**
   * Replaces the whole cached search list. Nothing is written when the current thread already
   * holds the database lock.
   */
  public void saveSearches(Search[] searchSuggestions) {
    synchronized ("dblock") {
      if (searchSuggestions != null && searchTable != null) {
        org.greenrobot.greendao.database.Database db = searchTable.getDatabase();
        if (!db.isDbLockedByCurrentThread()) {
          db.beginTransaction();
          try {

            // The delete and the insert share one transaction; if anything throws,
            // setTransactionSuccessful is skipped, endTransaction rolls back, and the old rows
            // remain.
            if (searchTable.count() > 0) {
              searchTable.deleteAll();
            }

            // i counts the kept entries: entries with a null title are skipped and copyOf trims
            // the array, so 5 inputs with one null title insert 4 rows.
            int i = 0;
            SearchRecord[] searchSuggestionEntities = new SearchRecord[searchSuggestions.length];
            for (Search s: searchSuggestions) {
              if (s.getTitle() != null) {
                SearchRecord searchSuggestionEntity = new SearchRecord();
                searchSuggestionEntity.setTitle(s.getTitle());
                // The whole Search object is stored as JSON so searchSuggestions can parse it back
                // from the data column.
                searchSuggestionEntity.setData(AppConfig.getGson().toJson(s));
                searchSuggestionEntity.setType(s.getType());

                searchSuggestionEntities[i] = searchSuggestionEntity;
                i++;
              }
            }
            searchTable.insertInTx(java.util.Arrays.copyOf(searchSuggestionEntities, i));

            db.setTransactionSuccessful();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            db.endTransaction();
          }
        }
      }
    }
  }

  /**
   * Always returns null. Results arrive only through callback: performFiltering runs on the
   * Filter's worker thread, and publishResults is delivered back to the thread that called filter.
   */
  public List<Search> searchSuggestions(Context c, final String query, final int appTotal, final long delay,
      final SuggestionCallback callback, final boolean isSearch) {

    final List<AppSuggestion> suggestions = new ArrayList<>();
    new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        // Waits delay milliseconds on the worker thread before querying; an interrupt is only
        // logged and filtering continues.
        try {
          Thread.sleep(delay);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }

        // Cached remote entries are added only when isSearch is true and the cache has rows.
        if (searchTable.count() > 0 && isSearch) {
          for (SearchRecord s : searchTable.queryBuilder()
              .where(SearchTableDao.Properties.title.like("%" + constraint + "%"))
              .where(SearchTableDao.Properties.type.eq("cashback"))
              .orderAsc(SearchTableDao.Properties.id)
              .limit(6)
              .list()) {

            // Up to 6 rows are fetched, but only the first 2 cashback matches are kept.
            if (suggestions.size() < 2) {
              Search search = AppConfig.getGson().fromJson(s.getData(), Search.class);
              suggestions.add(new AppSuggestion(s.getId(), search.title, s.getData(), false));
            }
          }

          for (SearchRecord s : searchTable.queryBuilder()
              .where(SearchTableDao.Properties.title.like("%" + constraint + "%"))
              .where(SearchTableDao.Properties.type.eq("offer"))
              .orderAsc(SearchTableDao.Properties.id)
              .limit(6)
              .list()) {

            Search search = AppConfig.getGson().fromJson(s.getData(), Search.class);
            // The size limit of 4 also counts the cashback entries, so 2 cashback matches leave
            // room for at most 2 offers; offers whose app is already installed are skipped.
            if (suggestions.size() < 4 && ! AppUtils.isPackageInstalled(search.app_id)) {
              suggestions.add(new AppSuggestion(s.getId(), search.title, s.getData(), false));
            }
          }
        }

        // plain web search entry
        Search suggestion = new Search();
        suggestion.title = constraint.toString();
        suggestion.type = "web";
        // This entry has no stored row, so the current time serves as its id.
        AppSuggestion searchKeywords = new AppSuggestion(new Date().getTime(), constraint.toString(),
            AppConfig.getGson().toJson(suggestion), false);
        suggestions.add(searchKeywords);

        // app title search
        if (query.length() > 0) {
          // Matching names are looked up in the local app table that refreshInstalledApps fills.
          List<AppEntity> appSuggestions = appTable.queryBuilder()
              .where(AppTableDao.Properties.name.like("%" + constraint + "%"))
              .limit(4)
              .list();

          for (AppEntity a : appSuggestions) {
            Search suggestion2 = new Search();
            suggestion2.title = a.getName();
            suggestion2.app_id = a.getPackageId();
            suggestion2.type = "offer";

            // Each insert at index 0 puts app matches ahead of everything else in reverse query
            // order: apps a1, a2, a3 followed by cashback c1 and web w give a3, a2, a1, c1, w.
            suggestions.add(0, new AppSuggestion(a.getId(), a.getName(), AppConfig.getGson().toJson(suggestion2), false));
          }
        }

        FilterResults filterResults = new FilterResults();
        filterResults.values = suggestions;
        filterResults.count = suggestions.size();
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        if (callback != null) {
          List<AppSuggestion> suggestions = (List<AppSuggestion>) results.values;
          callback.onSuggestions(suggestions);
        }
      }
    }.filter(query);
    return null;
  }

  /**
   * Key 0 gives "SearchBackend.searchDB"; any other key gives "SearchBackend.".
   */
  private String getLogTag(int key) {
    if (key == 0) {
      return "SearchBackend." + "searchDB";
    } else {
      return "SearchBackend.";
    }
  }

  private String getSearchUrl() {
    return moo.locker.backend.AppConfig.lockscreenSearchUrl;
  }

  /**
   * Returns an OFFLINE result without sending a request when the network is not connected.
   */
  public ApiResult logInstalledApp(String title, String id) {
    if (! AppUtils.isNetworkConnected()) {
      return new ApiResult(ErrorCode.OFFLINE);
    }

    Bundle params = new Bundle();
    params.putString("installed_app_title", title);
    params.putString("installed_app_id", id);
    return ApiClient.getInstance()
        .setUrl(moo.locker.backend.AppConfig.lockscreenSearchUrl)
        .setParams(buildParams("installed", params))
        .setTag("search_log")
        .execute();
  }

  /**
   * The bundle b is dereferenced for offer, cashback, web and installed, so it must be non-null
   * for those types. Any other type removes ty and asks for the search list as JSON.
   */
  public static Map<String, String> buildParams(String type, Bundle b) {
    Map<String, String> params = new HashMap<>();
    params.put("ty", type);

    switch (type) {
      case "offer":
        params.put("q", b.getString("search_query_app_id"));
        params.put("mid", ScreenLockManager.getUserId(appContext));
        params.put("app_type", AppUtils.getNetworkStatus());
        params.put("title", b.getString("search_query_title"));
        params.put("udid", AppUtils.getAndroidId());
        break;
      case "cashback":
        params.put("q", b.getString("search_query_app_id"));
        params.put("title", b.getString("search_query_title"));
        params.put("mid", ScreenLockManager.getUserId(appContext));
        break;
      case "web":
        params.put("q", b.getString("search_query"));
        break;
      case "installed":
        params.put("q", b.getString("installed_app_id"));
        params.put("title", b.getString("installed_app_title"));
        break;
      default:
        params.put("op", "get_search_list");
        params.put("view", "json");

        params.remove("ty");
        break;
    }

    return params;
  }

  /**
   * Rebuilds the app table from scratch inside one transaction, under the same lock as the other
   * table writes.
   */
  public void refreshInstalledApps(boolean force) {
    synchronized ("dblock") {
      if (appTable != null) {
        org.greenrobot.greendao.database.Database db = appTable.getDatabase();
        db.beginTransaction();

        PackageManager pm = AppConfig.getContext().getPackageManager();
        try {
          if (appTable.count() > 0) {
            appTable.deleteAll();
          }

          // Intent pull
          final Intent intent = new Intent(Intent.ACTION_MAIN, null);
          intent.addCategory(Intent.CATEGORY_LAUNCHER);
          // Adds one row per launcher activity, so a package with two launcher entries appears
          // twice.
          final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);

          for (ResolveInfo ri : pkgAppsList) {
            AppEntity app = new AppEntity();
            app.setName(ri.loadLabel(pm).toString());
            app.setPackageId(ri.activityInfo.packageName);
            appTable.insert(app);
          }

          db.setTransactionSuccessful();
        } catch (Exception e) {
          // Runs only when the launcher query path throws, listing installed packages instead.
          for (PackageInfo pi : getInstalledPackages(appContext, 0)) {
            // skip packages without a version name that cannot be launched
            if (pi.versionName == null && ! isLaunchable(appContext, pi.packageName)) {
              continue;
            }

            AppEntity app = new AppEntity();
            app.setName(pi.applicationInfo.loadLabel(pm).toString());
            app.setPackageId(pi.packageName);
            appTable.insert(app);
          }
        } finally {
          db.endTransaction();
        }
      }
    }
  }

  /**
   * True only when the package has a launch intent and that intent resolves to at least one
   * default activity.
   */
  private static boolean isLaunchable(Context context, String packageName) {
    PackageManager pm = context.getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(packageName);
    if (intent == null) {
      return false;
    }

    List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  private List<PackageInfo> getInstalledPackages(Context c, int flags) {

    final PackageManager pm = c.getPackageManager();
    try {
      // The primary path ignores flags and always requests metadata.
      return pm.getInstalledPackages(PackageManager.GET_META_DATA);
    } catch (Exception e) {
      // fall back to the package manager shell command
      List<PackageInfo> packages = new ArrayList<>();
      BufferedReader b = null;
      try {
        // Each output line has the form package:name, and the name is taken after the first colon.
        // If any getPackageInfo call throws, the loop stops and only the packages gathered so far
        // are returned.
        Process list = Runtime.getRuntime().exec("pm list packages");
        b = new BufferedReader(new InputStreamReader(list.getInputStream()));
        String line;
        while ( (line = b.readLine()) != null ) {
          PackageInfo pi = pm.getPackageInfo(line.substring(line.indexOf(':') + 1), flags);
          packages.add(pi);
        }
        list.waitFor();
      } catch (Exception ee) {
        ee.printStackTrace();
      } finally {
        if (b != null) {
          try {
            b.close();
          } catch (IOException el) {
            el.printStackTrace();
          }
        }
      }
      return packages;
    }
  }

  /**
   * Returns an empty list when the history table is unavailable; errors are swallowed and whatever
   * was already gathered is returned.
   */
  public List<AppSuggestion> getHistorySuggestions() {
    synchronized ("dblock") {
      List<AppSuggestion> suggestions = new ArrayList<>();
      if (historyTable != null) {
        org.greenrobot.greendao.database.Database db = historyTable.getDatabase();
        db.beginTransaction();
        try {

          if (historyTable.count() > 0) {
            // type is cashback, offer or web
            for (HistoryRecord s : historyTable.queryBuilder()
                .where(HistoryTableDao.Properties.isHistory.eq(true))
                .whereOr(HistoryTableDao.Properties.type.eq("cashback"),
                    HistoryTableDao.Properties.type.eq("offer"),
                    HistoryTableDao.Properties.type.eq("web"))
                .orderDesc(HistoryTableDao.Properties.timestamp)
                .limit(5)
                .list()) {

              suggestions.add(new AppSuggestion(s.getId(), s.getTitle(), s.getData(), true));
            }

            // Up to 4 installed entries are read newest first, and each is inserted at index 0, so
            // they end up oldest first: i1 (newest), i2, i3 become i3, i2, i1 ahead of the other
            // history entries.
            for (HistoryRecord s : historyTable.queryBuilder()
                .where(HistoryTableDao.Properties.isHistory.eq(true))
                .where(HistoryTableDao.Properties.type.eq("installed"))
                .orderDesc(HistoryTableDao.Properties.timestamp)
                .limit(4)
                .list()) {

              suggestions.add(0, new AppSuggestion(s.getId(), s.getTitle(), s.getData(), true));
            }
          }

          db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
          db.endTransaction();
        }
      }
      return suggestions;
    }
  }

  /**
   * Keyed by title: an existing entry with the same title only gets its timestamp refreshed, so a
   * new type or data is not stored.
   */
  public void saveHistory(String title, String type, String data) {
    synchronized ("dblock") {
      if (historyTable != null) {
        org.greenrobot.greendao.database.Database db = historyTable.getDatabase();
        db.beginTransaction();
        try {
          List<HistoryRecord> histories = historyTable.queryBuilder()
              .where(HistoryTableDao.Properties.title.eq(title))
              .limit(1)
              .list();

          // update history timestamp if exists
          if (histories.size() > 0) {
            for (HistoryRecord h : histories) {
              h.setTimestamp(AppUtils.currentTimeMillis());
              historyTable.update(h);
              break;
            }
            // The transaction is marked successful before the early return, so the finally block
            // still commits the timestamp update.
            db.setTransactionSuccessful();
            return;
          }

          // The app_id parsed from the JSON is stored as packageId so that deleteHistory can find
          // the row later.
          Search s = AppConfig.getGson().fromJson(data, Search.class);

          HistoryRecord h = new HistoryRecord();
          h.setTitle(title);
          h.setData(data);
          h.setType(type);
          h.setIsHistory(true);
          if (s != null && s.getApp_id() != null) {
            h.setPackageId(s.getApp_id());
          }
          h.setTimestamp(AppUtils.currentTimeMillis());
          historyTable.insertOrReplace(h);

          db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
          db.endTransaction();
        }
      }
    }
  }

  /**
   * Removes only the first history row with this packageId.
   */
  public void deleteHistory(String packageId) {
    synchronized ("dblock") {
      if (historyTable != null) {
        org.greenrobot.greendao.database.Database db = historyTable.getDatabase();
        db.beginTransaction();
        try {
          List<HistoryRecord> histories = historyTable.queryBuilder()
              .where(HistoryTableDao.Properties.packageId.eq(packageId))
              .limit(1)
              .list();

          if (histories.size() > 0) {
            for (HistoryRecord h : histories) {
              historyTable.delete(h);
              break;
            }
          }
          db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
          db.endTransaction();
        }
      }
    }
  }

  /**
   * Returns null when no installed package has this id.
   */
  public static Drawable getAppIcon(String packageId) {
    try {
      return AppConfig.getContext().getPackageManager().getApplicationIcon(packageId);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Receives the merged suggestion list produced by searchSuggestions.
   */
  public interface SuggestionCallback {

    void onSuggestions(List<AppSuggestion> suggestions);
  }

}
