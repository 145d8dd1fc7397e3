package com.baidu.research.talktype.quickshare;

import android.content.Context;
import android.preference.PreferenceManager;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.api.ListingApiAdapter;
import com.baidu.research.talktype.quickshare.api.RestaurantApiAdapter;
import com.baidu.research.talktype.quickshare.model.Category;
import com.baidu.research.talktype.quickshare.model.QuickShareModule;
import com.baidu.research.talktype.quickshare.model.QuickShareModule.ListingStyle;
import com.baidu.research.talktype.util.TensorFlowHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The QuickShare modules: GIFs, news and restaurants, each searched on the listing server whose
 * address is the setting "quickshare_server_url" (default R.string.quickshare_server_url), and
 * swipe training where swiping works.
 */
public class QuickShareConfigManager {

  public static final String PREF_SERVER_URL = "quickshare_server_url";
  public static final String SWIPE_TRAINING_MODULE_ID = "swipe_training";

  private static final QuickShareConfigManager sInstance = new QuickShareConfigManager();

  public static QuickShareConfigManager getInstance() {
    return sInstance;
  }

  public List<QuickShareModule> getQuickShareModules() {
    // The context comes from HttpClientManager, so its initWithContext must have run before this.
    Context context = HttpClientManager.getInstance().getContext();
    // Read on every call, so a changed server setting applies the next time the modules are built.
    String server = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PREF_SERVER_URL, context.getString(R.string.quickshare_server_url));

    // List order: gif, news, restaurants, then swipe training when enabled.
    List<QuickShareModule> modules = new ArrayList<>();
    modules.add(new QuickShareModule("gif", ListingStyle.Image,
        new ListingApiAdapter(server, "gif", ListingStyle.Image),
        R.drawable.qs_icon_gif, R.drawable.qs_logo_gif, R.string.qs_search_hint_gif,
        categories(context, R.array.qs_category_ids_gif, R.array.qs_category_names_gif)));
    modules.add(new QuickShareModule("news", ListingStyle.Article,
        new ListingApiAdapter(server, "news", ListingStyle.Article),
        R.drawable.qs_icon_news, R.drawable.qs_logo_news, R.string.qs_search_hint_news,
        categories(context, R.array.qs_category_ids_news, R.array.qs_category_names_news)));
    modules.add(new QuickShareModule("restaurants", ListingStyle.Resaurant,
        new RestaurantApiAdapter(server, "restaurants"),
        R.drawable.qs_icon_restaurants, R.drawable.qs_logo_restaurants,
        R.string.qs_search_hint_restaurants,
        categories(context, R.array.qs_category_ids_restaurants,
            R.array.qs_category_names_restaurants)));
    if (TensorFlowHelper.isSwipeEnabled()) {
      // No style, adapter, logo, hint or categories: QuickShareManager recognises this module only
      // by SWIPE_TRAINING_MODULE_ID.
      modules.add(new QuickShareModule(SWIPE_TRAINING_MODULE_ID, null, null,
          R.drawable.qs_icon_swipe_training, 0, 0, new ArrayList<Category>()));
    }
    return modules;
  }

  private static List<Category> categories(Context context, int idsRes, int namesRes) {
    List<String> ids = Arrays.asList(context.getResources().getStringArray(idsRes));
    String[] names = context.getResources().getStringArray(namesRes);
    List<Category> categories = new ArrayList<>(ids.size());
    // Ids and names pair by index: the names array needs at least as many entries as the ids, or
    // this throws; extra names are ignored.
    for (int i = 0; i < ids.size(); i++) {
      categories.add(new Category(ids.get(i), names[i]));
    }
    return categories;
  }
}
