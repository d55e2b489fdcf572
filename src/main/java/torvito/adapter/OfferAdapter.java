/*
 * Feeds a RecyclerView offer screen from data that arrives separately: ads with profile and
 * notice, gig categories, featured gigs and affiliates. Each setter stores its data and calls
 * rebuildItems, which rebuilds one flat list of row models in a fixed order on the main looper and
 * notifies the view. getItemViewType maps each model class to an integer type,
 * createOfferViewHolder inflates the matching layout and wires clickable children back to this
 * adapter, and bindViewHolder hands the holder to the model. Clicks find their row through the
 * view's tag and are forwarded to the Listener, and clear detaches the listener and stops timers.
 */
package torvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import torvito.activity.GigsActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.adapter.holder.OfferViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.adapter.model.OfferSpacer;
import torvito.adapter.model.OfferVip;
import torvito.backend.NoticeBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Affiliate;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter implements View.OnClickListener, OfferLoading.OnClickListener {

    private ProfileResponse profileResponse;
    private final Activity activity;
    private AdsResponse adsResponse;
    private NoticeResponse noticeResponse;
    /**
     * Kept across rebuilds so its timers keep running. clearMisc, or a spin whose countdown has
     * finished, drops it so the next rebuild creates a fresh one.
     */
    private OfferMisc misc;
    private AffiliatesResponse affiliates;
    private Listener listener;
    /**
     * Ads behind the tall offer rows. They are only copied from adsResponse after updateData sets
     * adsPending, so rebuilds caused by gigs or affiliates reuse the same ads.
     */
    private List<Ad> adList;
    private Context context;
    /**
     * Replaced on every rebuild that shows offers, and the previous instance is stopped first.
     */
    private OfferHeaderCountDown countDownHeader;
    /**
     * Reused across rebuilds and only given the new profile, like misc.
     */
    private OfferQuest quest;

    /**
     * Row models in display order. The class of each entry decides its view type and layout.
     */
    private List<Object> items = new ArrayList<>();

    private OfferHeader gigsHeader;


    private List<GigsCatResponse> gigsCategoryList;
    private GigsCatResponse[] gigsCategories;
    private GigsFeaturedResponse[] featuredGigs;


    private boolean adsPending;
    private boolean ready;
    private int featuredCount;

    /**
     * Holds the no-offer timestamp that drives the reset-device row.
     */
    private SharedPreferencesUtil prefs;


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((OfferViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createOfferViewHolder(parent, viewType);
    }

    /**
     * rebuildItems only posts work to the main looper. When the adapter is built on the main
     * thread, prefs is therefore assigned before the posted rebuild reads it. No data is set yet,
     * so that first rebuild yields just the spacer row.
     */
    public OfferAdapter(final Activity activity, final Listener listener) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.listener = listener;

        rebuildItems();

        ready = true;


        if (prefs == null) {
            prefs = new SharedPreferencesUtil(activity);
        }


    }

    /**
     * Sets adsPending and drops the cached adList so the next rebuild takes a fresh copy of
     * adsResponse.ads. The other setters leave the cached ads untouched.
     */
    public void updateData(final AdsResponse adsResponse,
                           final ProfileResponse profileResponse,
                           final NoticeResponse noticeResponse) {
        this.adsResponse = adsResponse;
        this.profileResponse = profileResponse;
        this.noticeResponse = noticeResponse;

        adsPending = true;
        adList = null;

        rebuildItems();
    }

    /**
     * A non-null but empty array still shows the gigs header, with a no-gigs row in place of
     * categories.
     */
    public void setGigsCategories(final GigsCatResponse[] gigsCategories) {
        this.gigsCategories = gigsCategories;

        rebuildItems();
    }

    public void setFeaturedGigs(final GigsFeaturedResponse[] featuredGigs) {
        this.featuredGigs = featuredGigs;

        rebuildItems();
    }

    public void setAffiliates(final AffiliatesResponse affiliates) {
        this.affiliates = affiliates;

        rebuildItems();
    }

    /**
     * Unlike stopMisc, this also forgets the row, so the next rebuild builds a new one from the
     * current profile.
     */
    public void clearMisc() {
        if (misc != null) {
            misc.stopTimers();
            misc = null;
        }
    }

    /**
     * Posting to the main looper keeps every change to items and each notify on the UI thread,
     * whichever thread called the setter. Rows come in this order: the gigs section, then the
     * notice-driven misc and partner sections, then the offer block inserted at offerIndex, then a
     * quest forced to the top and a spacer at the end. For example, 2 featured gigs and 3
     * categories give a header, 2 gig rows and 3 category rows before anything else.
     */
    private void rebuildItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();

                // The list is emptied and the change is announced before rebuilding. The notify at
                // the end publishes the finished list.
                notifyDataSetChanged();

                if (gigsCategories != null || featuredGigs != null) {

                    gigsHeader = new OfferHeader(10);
                    items.add(gigsHeader);

                    if (featuredGigs != null && featuredGigs.length > 0) {
                        List<Object> offerGigList = new ArrayList<Object>();

                        for (GigsFeaturedResponse featured : featuredGigs) {
                            offerGigList.add(new OfferGigs(featured));
                        }

                        items.addAll(offerGigList);

                        // Counts the gigs header plus the featured rows, for example 1 + 2 = 3.
                        featuredCount = items.size();

                    }

                    if (gigsCategories != null) {
                        if (gigsCategories.length > 0) {
                            gigsCategoryList =
                                    new ArrayList<GigsCatResponse>(Arrays.asList(gigsCategories));
                            List<Object> offerGigsCategoryList = new ArrayList<Object>();

                            for (GigsCatResponse cat : gigsCategoryList) {
                                offerGigsCategoryList.add(new OfferGigsCategory(cat));
                            }

                            items.addAll(offerGigsCategoryList);
                        } else {
                            // Action type 10 lets onActionClick open GigsActivity from this row.
                            items.add(new OfferLoading(OfferAdapter.this, AppResources.getString(R.string.no_gigs), 10));
                        }
                    }
                }


                if (noticeResponse != null) {
                    if (noticeResponse.allow_daily_gem || noticeResponse.video.enable
                            || noticeResponse.code.enable) {
                        items.add(new OfferHeader(7));

                        // Reusing the existing row and only updating its profile keeps its timers
                        // running across rebuilds.
                        if (misc == null) {
                            misc = new OfferMisc(profileResponse);
                        } else {
                            misc.updateProfile(profileResponse);
                        }

                        items.add(misc);
                    }

                    // The partner header appears when any partner flag is on or at least one
                    // affiliate exists. Rows then follow in this order: type 3, type 1, type 2,
                    // then one row per affiliate.
                    if (noticeResponse.trialpay.enable || noticeResponse.peanutlab.enable
                            || noticeResponse.adscendmedia != null && noticeResponse.adscendmedia.enable
                            || affiliates != null && affiliates.affiliates != null && affiliates.affiliates.length > 0) {
                        items.add(new OfferHeader(8));


                        if (noticeResponse.adscendmedia != null) {
                            if (noticeResponse.adscendmedia.enable) {
                                items.add(new OfferPartner(3));
                            }
                        }

                        if (noticeResponse.trialpay.enable) {
                            items.add(new OfferPartner(1));
                        }

                        if (noticeResponse.peanutlab.enable) {
                            items.add(new OfferPartner(2));
                        }

                        if (affiliates != null && affiliates.affiliates != null && affiliates.affiliates.length > 0) {
                            for (final Affiliate affiliate : affiliates.affiliates) {
                                items.add(new OfferPartner(affiliate));
                            }
                        }
                    }

                }


                // Offers need a profile and an ads response with a non-null ads array. Without
                // them there is no countdown header and no offer rows.
                if (profileResponse != null && adsResponse != null && adsResponse.ads != null) {
                    final List<Object> offerAdsList = new ArrayList<Object>();
                    // Zero puts the offer block at the top. When Config.isThorOrMainFlavor is set,
                    // the block below is skipped and the offers stay at index 0, though a quest
                    // row later goes above them.
                    int offerIndex = 0;

                    // Offers go to the end of the list unless one of the cached notice's ids matches
                    if (!Config.isThorOrMainFlavor) {
                        String matchedId = null;
                        final NoticeResponse cachedNotice = NoticeBackend.getCachedNotice();

                        if (cachedNotice != null) {
                            // Every id is checked. Only whether any id matched matters, so a later
                            // match simply overwrites an earlier one.
                            for (final String id : cachedNotice.moocash_id) {
                                if (Utils.isPackageAvailable(id)) {
                                    matchedId = id;
                                }
                            }
                        }

                        if (matchedId == null) {
                            offerIndex = items.size();
                        }
                    }

                    // Stops the old countdown before replacing it, so the discarded header does
                    // not keep its timer running.
                    if (countDownHeader != null) {
                        countDownHeader.stop();
                    }
                    countDownHeader = new OfferHeaderCountDown(1);
                    offerAdsList.add(countDownHeader);

                    if (adsResponse.ads.length > 0) {

                        // Any ads at all clear the no-offer timestamp. The reset countdown then
                        // starts over the next time the ads array comes back empty.
                        prefs.remove("no_offer_reset_device_timestamp");

                        if (Utils.getSecurityStatus().equals("vpn")) {
                            offerAdsList.add(new OfferVip(profileResponse));
                        }

                        // Ad rows are shown when the decrypted VPN click count is below its
                        // maximum, when the notice marks the user as staff, or when the status is
                        // not "vpn". For example, counts 2 of 5 show ads even on a VPN. Counts 5
                        // of 5 leave only the VIP row unless the user is staff.
                        if ((profileResponse.profile.current_vpn_click != null && profileResponse.profile.max_vpn_click != null
                                && Integer.parseInt(Utils.decryptString(profileResponse.profile.current_vpn_click))
                                < Integer.parseInt(Utils.decryptString(profileResponse.profile.max_vpn_click)))
                                || noticeResponse != null && noticeResponse.is_staff

                                || (!Utils.getSecurityStatus().equals("vpn"))) {

                            // Copies the ads once per updateData. Later rebuilds reuse adList
                            // without reading adsResponse again.
                            if (adsPending && adList == null) {
                                adList = new ArrayList<>(Arrays.asList(adsResponse.ads));
                                adsPending = false;
                            }

                            final List<Object> offerList = new ArrayList<Object>();

                            // At most six tall ad rows are built: with ten ads the loop stops
                            // after the sixth add. A null context adds no rows, and the loop then
                            // runs over every ad.
                            for (final Ad ad : adList) {

                                if (context != null) {
                                    offerList.add(new OfferAdTall(context, ad));
                                }
                                if (offerList.size() >= 6) {
                                    break;
                                }
                            }

                            offerAdsList.addAll(offerList);
                        }
                    } else {
                        // With an empty ads array, exactly one status row follows the countdown
                        // header, chosen in this order. First, a VIP row when on a VPN, no_offer
                        // is false and the click allowance is used up. Next, a VPN-not-allowed row
                        // when ads_reason says so. Next, a reset-device row once a user with
                        // installs has waited past the stored timestamp. Otherwise, a no-ads row.
                        if (Utils.getSecurityStatus().equals("vpn") &&
                                !adsResponse.no_offer &&
                                profileResponse.profile.current_vpn_click != null && profileResponse.profile.max_vpn_click != null &&
                                (Integer.parseInt(Utils.decryptString(profileResponse.profile.current_vpn_click))
                                        >= (Integer.parseInt(Utils.decryptString(profileResponse.profile.max_vpn_click))))) {
                            offerAdsList.add(new OfferVip(profileResponse));
                        } else if (adsResponse.ads_reason != null &&
                                !adsResponse.ads_reason.isEmpty() &&
                                adsResponse.ads_reason.contains("not allow vpn")) {
                            // Action type 0 has no handler in onActionClick, so this row starts
                            // nothing.
                            offerAdsList.add(new OfferLoading(OfferAdapter.this, AppResources.getString(R.string.no_offer_not_allowed_vpn), 0));
                        } else if (profileResponse != null && profileResponse.profile.stats != null && profileResponse.profile.stats.installs > 0 && isResetExpired()) {
                            offerAdsList.add(new OfferLoading(OfferAdapter.this, AppResources.getString(R.string.no_offer_reset_device), 5));
                        } else {
                            // Only the first empty response stores the time, so expiry counts from
                            // that first response.
                            if (prefs.getInt("no_offer_reset_device_timestamp", 0) == 0) {
                                prefs.put("no_offer_reset_device_timestamp", Utils.currentUnixTime());
                            }

                            // Action type 5, the same as the reset row, opens LuckyDrawActivity
                            // through onActionClick.
                            offerAdsList.add(new OfferLoading(OfferAdapter.this, AppResources.getString(R.string.no_ads), 5));
                        }
                    }

                    // Inserting the whole block at once keeps the countdown header first within
                    // the offers wherever the block lands.
                    items.addAll(offerIndex, offerAdsList);
                }

                // A quest is shown only while its end time is still in the future. It is inserted
                // at index 0 after all other rows, so it sits above the gigs header and even above
                // offers placed at the top.
                if (profileResponse != null
                        && profileResponse.profile != null
                        && profileResponse.profile.quest != null
                        && (profileResponse.profile.quest.quest_end_time - Utils.currentUnixTime()) > 0) {
                    if (quest == null) {
                        quest = new OfferQuest(profileResponse);
                    } else {
                        quest.updateProfile(profileResponse);
                    }

                    items.add(0, quest);
                }

                // The spacer is appended on every rebuild, so after the runnable runs the list
                // always holds at least one row.
                items.add(new OfferSpacer());
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Types 1 and 11 share the header layout, and type 7 gets the spacer layout. Each holder
     * sub-view is null-checked, so only the views that exist receive listeners. Ripple views call
     * onClick after the ripple completes, and plain views call it directly.
     */
    public OfferViewHolder createOfferViewHolder(final ViewGroup parent, final int type) {
        int layout = 0;

        if (type == 1) {
            layout = R.layout.layout_history_header;
        } else if (type == 2) {
            layout = R.layout.layout_offer_misc;
        } else if (type == 3) {
            layout = R.layout.layout_offer_ad_tall;
        } else if (type == 6) {
            layout = R.layout.layout_offer_partner;
        } else if (type == 7) {
            layout = R.layout.layout_spacer;
        } else if (type == 8) {
            layout = R.layout.layout_loading;
        } else if (type == 9) {
            layout = R.layout.layout_offer_vip_roaming;
        } else if (type == 10) {
            layout = R.layout.layout_gigs_task;
        } else if (type == 11) {
            layout = R.layout.layout_history_header;
        } else if (type == 12) {
            layout = R.layout.layout_offer_gigs_cat;
        } else if (type == 13) {
            layout = R.layout.layout_offer_quest;
        }

        final View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final OfferViewHolder holder = new OfferViewHolder(view);

        if (holder.offerMisc.container != null) {
            holder.offerMisc.container.setOnClickListener(this);
        }
        if (holder.offerMisc.spinButton != null) {
            holder.offerMisc.spinButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.offerMisc.watchButton != null) {
            holder.offerMisc.watchButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(final RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.offerMisc.moocodeButton != null) {
            holder.offerMisc.moocodeButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(final RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.offerAdTall.container != null) {
            holder.offerAdTall.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(final RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.offerAdTall.options != null) {
            holder.offerAdTall.options.setOnClickListener(this);
        }
        if (holder.offerHeader.tap != null) {
            holder.offerHeader.tap.setOnClickListener(this);
        }
        if (holder.offerPartner.container != null) {
            holder.offerPartner.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(final RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.offerVip.container != null) {
            holder.offerVip.container.setOnClickListener(this);
        }
        if (holder.offerGigs.container != null) {
            holder.offerGigs.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(final RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }
        if (holder.offerGigsCategory.container != null) {
            holder.offerGigsCategory.container.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(final RippleView rippleView) {
                    onClick(rippleView);
                }
            });
        }

        return holder;
    }

    /**
     * Dispatch mirrors getItemViewType. The spacer, type 7, has nothing to bind. A null item past
     * the end gets the default type and is skipped as well.
     */
    public void bindViewHolder(final OfferViewHolder vh, final int index) {
        final Object item = getItem(index);
        final int type = getItemViewType(index);

        if (type == 1) {
            ((OfferHeader) item).bind(vh.offerHeader, index);
        } else if (type == 2) {
            ((OfferMisc) item).bind(vh.offerMisc, index);
        } else if (type == 3) {
            ((OfferAdTall) item).bind(vh.offerAdTall, index);
        } else if (type == 6) {
            ((OfferPartner) item).bind(vh.offerPartner, index);
        } else if (type == 8) {
            ((OfferLoading) item).bind(vh.offerLoading, index);
        } else if (type == 9) {
            ((OfferVip) item).bind(vh.offerVip, index);
        } else if (type == 10) {
            ((OfferGigs) item).bind(vh.offerGigs, index);
        } else if (type == 11) {
            ((OfferHeaderCountDown) item).bind(vh.offerHeaderCountDown, index);
        } else if (type == 12) {
            ((OfferGigsCategory) item).bind(vh.offerGigsCategory, index);
        } else if (type == 13) {
            ((OfferQuest) item).bind(vh.offerQuest, index);
        }
    }

    /**
     * The first matching instanceof check decides the type. A null or unknown item falls back to
     * the default type.
     */
    @Override
    public int getItemViewType(final int index) {
        final Object item = getItem(index);

        if (item instanceof OfferHeader) {
            return 1;
        } else if (item instanceof OfferMisc) {
            return 2;
        } else if (item instanceof OfferAdTall) {
            return 3;
        } else if (item instanceof OfferPartner) {
            return 6;
        } else if (item instanceof OfferSpacer) {
            return 7;
        } else if (item instanceof OfferLoading) {
            return 8;
        } else if (item instanceof OfferVip) {
            return 9;
        } else if (item instanceof OfferGigs) {
            return 10;
        } else if (item instanceof OfferHeaderCountDown) {
            return 11;
        } else if (item instanceof OfferGigsCategory) {
            return 12;
        } else if (item instanceof OfferQuest) {
            return 13;
        }

        return super.getItemViewType(index);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * A position past the end, or any position on an empty list, gives null instead of throwing.
     */
    public Object getItem(final int position) {
        final int size = items.size();
        if (size > 0 && position < size) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * Ids equal positions, so they change whenever a rebuild shifts rows.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    public void stopMisc() {
        if (misc != null) {
            misc.stopTimers();
        }
    }

    /**
     * Items are emptied at once while the notify is posted to the main looper. Nulling the
     * listener makes later clicks return early in onClick. OfferVip's timer is stopped through a
     * static call rather than on a row instance.
     */
    public void clear() {
        OfferVip.stopTimer();

        if (quest != null) {
            quest.stopTimer();
        }

        items.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

        listener = null;
    }

    /**
     * The view tag is read as the row's position in items, and untagged views are ignored. The
     * model at that position must have the expected class before the listener hears anything, so a
     * tag pointing at another kind of row does nothing.
     */
    @Override
    public void onClick(final View view) {
        if (listener == null) {
            return;
        }

        if (view.getTag() == null) {
            return;
        }

        final Object item = getItem((int) view.getTag());


        switch (view.getId()) {
            case R.id.spin:
                if (item instanceof OfferMisc) {
                    final OfferMisc offerMisc = (OfferMisc) item;

                    // A remaining time of zero or less means the gem countdown has finished. The
                    // listener gets the result either way, but only a finished spin stops the
                    // timers and drops misc, so the next rebuild creates a new one.
                    boolean isCountDownFinished = false;
                    if (offerMisc.getRemainingGemMillis() <= 0) {
                        isCountDownFinished = true;
                    } else {
                        isCountDownFinished = false;
                    }
                    listener.onSpinResult(isCountDownFinished);

                    if (isCountDownFinished) {
                        offerMisc.stopTimers();
                        misc = null;
                    }
                }
                break;
            case R.id.watch:
                if (item instanceof OfferMisc) {
                    listener.onWatchClick();
                }
                break;
            case R.id.moocode:
                if (item instanceof OfferMisc) {
                    listener.onMooCodeClick();
                }
                break;
            case R.id.tap:
                if (item instanceof OfferHeader) {
                    listener.onLoadingClick(((OfferHeader) item).getType());

                }
                break;
            case R.id.gig_tasks_container:
                if (item instanceof OfferGigs) {
                    final OfferGigs offerGigs = (OfferGigs) item;
                    // Page mode raises auto_page and video mode raises auto_video, both with true.
                    // Otherwise the gig's URL is opened.
                    if (offerGigs.isPageOpen()) {
                        listener.onFlagChanged("auto_page", true);
                    } else if (offerGigs.isVideoOpen()) {
                        listener.onFlagChanged("auto_video", true);
                    } else {
                        listener.onUrlClick(offerGigs.getUrl());
                    }
                }
                break;
            case R.id.gig_cat_container:
                if (item instanceof OfferGigsCategory) {
                    final OfferGigsCategory offerGigsCategory = (OfferGigsCategory) item;
                    // A category in page mode raises auto_page with false instead.
                    if (offerGigsCategory.isPageOpen()) {
                        listener.onFlagChanged("auto_page", false);
                    } else {
                        listener.onUrlClick(offerGigsCategory.getUrl());
                    }
                }
                break;
            case R.id.vip_container:
                if (item instanceof OfferVip) {
                    listener.onVipClick();
                }

                break;
            case R.id.offer_partner_container:
                if (item instanceof OfferPartner) {

                    final OfferPartner offerPartner = (OfferPartner) item;
                    // Rows built from a partner number have a positive type and report it. Other
                    // rows hand over their affiliate.
                    if (offerPartner.getPartnerType() > 0) {
                        listener.onItemIdClick(offerPartner.getPartnerType());
                    } else {
                        listener.onAffiliateClick(offerPartner.getAffiliate());
                    }
                }
                break;
            case R.id.offer_ad_container:
                if (item instanceof OfferAdTall) {
                    listener.onAdClick(((OfferAdTall) item).getAd());
                }
                break;
            case R.id.offer_ad_options:
                if (item instanceof OfferAdTall) {
                    // The popup is anchored on the options view. Only the skip item reacts, and
                    // returning false leaves the menu click unconsumed.
                    final PopupMenu popupMenu = new PopupMenu(activity, view);
                    popupMenu.inflate(R.menu.menu_offer);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.skip_ad:
                                    listener.onAdTallSkip((OfferAdTall) item);
                                    break;
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
                break;
        }
    }

    /**
     * Only action types 10 and 5 do anything. context is the application context, so
     * FLAG_ACTIVITY_NEW_TASK is required to start activities from it.
     */
    @Override
    public void onActionClick(final int type) {
        if (context == null) {
            return;
        }

        if (type == 10) {
            final Intent gigsIntent = new Intent(context, GigsActivity.class);
            gigsIntent.putExtra("gigs", 1);
            gigsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(gigsIntent);
        } else if (type == 5) {
            // The redirect URL depends on Config.useStagingServer and gets the current Unix time
            // appended as the time parameter.
            final String adUrl = (Config.useStagingServer
                    ? "http://www.files.example/rewards/redeem_draw/?op=redirect&pid=24"
                    : "http://app.rewards.example/redeem_draw/?op=redirect&pid=19")
                    + "&time=" + Utils.currentUnixTime();

            final Intent intent = new Intent(context, LuckyDrawActivity.class);
            // CLEAR_TOP brings an existing LuckyDrawActivity forward by finishing the activities
            // above it, instead of stacking another copy.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("other_url", adUrl);
            context.startActivity(intent);
        }
    }

    /**
     * Creates prefs lazily if needed. For a stored time T the result turns true once now is after
     * T + 345600 seconds: for T = 1,000,000 that means after 1,345,600. A stored value of zero
     * gives false.
     */
    private boolean isResetExpired() {

        if (prefs == null) {
            prefs = new SharedPreferencesUtil(context);
        }

        int timestamp = prefs.getInt("no_offer_reset_device_timestamp", 0);

        if (timestamp > 0) {
            final Calendar calendarExpired = Utils.calendarFromUnixTime(timestamp);

            // Expires four days after the stored timestamp
            calendarExpired.add(Calendar.SECOND, 345600);


            Calendar calendarNow = Calendar.getInstance();

            return calendarNow.after(calendarExpired);
        }

        return false;
    }

    /**
     * Receives every row action. clear drops the listener, and after that clicks do nothing.
     */
    public interface Listener {

        void onItemIdClick(int itemId);

        void onAdTallSkip(OfferAdTall offerAdTall);

        void onAdClick(Ad ad);

        void onAffiliateClick(Affiliate affiliate);

        void onUrlClick(String url);

        void onFlagChanged(String flag, boolean isTrigger);

        void onSpinResult(boolean isTrigger);

        void onWatchClick();

        void onLoadingClick(int type);

        void onVipClick();

        void onMooCodeClick();
    }


}
