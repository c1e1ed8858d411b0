/*
 * Shows inbox messages in a RecyclerView, drops expired ones and puts the newest first.
 * filterMessages runs in the constructor and on every setMessages call, and it replaces the list
 * the adapter reads. bindInboxItem styles each card by read state and fills the category and
 * button labels from the message data, falling back to string resources. It loads the icon through
 * Glide and sizes the card to its text. The text is measured off-screen with StaticLayouts from
 * createTextLayout, and title and subtitle line limits are trimmed when the card hits its cap.
 * Taps on the card, button and remove icon go to the listener.
 */
package via.rider.adapters;

import android.app.Activity;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.leanplum.LeanplumInboxMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.components.VerticalTextView;
import via.rider.share.RemoteConfigs;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

public class InboxAdapter extends RecyclerView.Adapter {
  private static final ViaLogger LOG = ViaLogger.forClass(InboxAdapter.class);

  /**
   * A card grows with its text up to 1.5 times the default item height. Beyond that the height is
   * capped and text lines are cut.
   */
  private static float HEIGHT_MULTIPLIER = 1.5f;

  private ArrayList<LeanplumInboxMessage> messages;
  private final OnInboxActionListener listener;

  /**
   * These are taken from the first bound title and subtitle views and kept. When text fits, every
   * row's title and subtitle get these same objects back.
   */
  private LinearLayout.LayoutParams itemParams;
  private LinearLayout.LayoutParams subtitleParams;

  private Activity activity;

  public interface OnInboxActionListener {
    void onItemClick(LeanplumInboxMessage msg);
    void onCtaClick(LeanplumInboxMessage msg);
    void onRemoveClick(LeanplumInboxMessage msg);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindInboxItem((InboxViewHolder)holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createInboxHolder(viewGroup, i);
  }

  public InboxAdapter(
      Activity activity, ArrayList<LeanplumInboxMessage> messages, OnInboxActionListener listener) {
    this.activity = activity;
    this.listener = listener;
    // filterMessages always assigns a new list, so messages is non-null after construction, and
    // the caller's list is not modified.
    filterMessages(messages);
  }

  public InboxAdapter.InboxViewHolder createInboxHolder(
      final ViewGroup parent, int viewType) {
    // attachToRoot is false, so the row takes the parent's layout params without being added;
    // RecyclerView attaches it itself.
    View v_item_messsage = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item,
        parent,
        false);
    return new InboxViewHolder(v_item_messsage);
  }

  public void bindInboxItem(final InboxViewHolder holder, final int position) {
    final LeanplumInboxMessage msg = messages.get(position);

    // Both branches set the same set of views, so a recycled holder keeps no styling from its
    // previous message. Read cards hide the background image entirely.
    if (msg.isRead()) {
      holder.background.setBackgroundResource(R.drawable.inbox_background_read);
      holder.backgroundImage.setVisibility(View.GONE);
      holder.header.setBackgroundResource(R.drawable.inbox_header_read);
      holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.app_inbox_title_read_color));
      holder.actionView.setBackgroundResource(R.drawable.inbox_button_background_read);
    } else {
      holder.background.setBackgroundResource(R.drawable.inbox_background);
      holder.backgroundImage.setImageResource(RemoteConfigs.NotificationCenterConfig.getItemIconId());
      // Both vertical alignment rules are removed before the configured one is added, so a
      // recycled view never ends up aligned to top and bottom at once.
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.backgroundImage.getLayoutParams();
      layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
      layoutParams.addRule(RemoteConfigs.NotificationCenterConfig.getItemBgAlignRule());
      holder.backgroundImage.setLayoutParams(layoutParams);
      holder.backgroundImage.setVisibility(View.VISIBLE);
      holder.header.setBackgroundResource(R.drawable.inbox_header);
      holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.app_inbox_title_color));
      holder.actionView.setBackgroundResource(R.drawable.inbox_button_background);

    }

    final String title = messages.get(position).getTitle();
    holder.titleView.setText(title);

    final String message = messages.get(position).getSubtitle();
    holder.subtitleView.setText(message);

    try {
      // optString returns an empty string for a missing key, so the category comes from the data
      // only when the key is present and non-empty. On a JSONException the default category name
      // is shown as well.
      if (msg.getData() != null
          && !TextUtils.isEmpty(msg.getData().optString("category"))) {
        holder.categoryView.setText(msg.getData().getString("category"));
      } else {
        holder.categoryView.setText(
            activity.getString(R.string.app_inbox_category_default_name));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      holder.categoryView.setText(
          activity.getString(R.string.app_inbox_category_default_name));
    }

    try {
      if (msg.getData() != null
          && !TextUtils.isEmpty(msg.getData().optString("cta"))) {
        holder.actionView.setText(msg.getData().getString("cta"));
      } else {
        holder.actionView.setText(activity.getString(R.string.app_inbox_cta_default));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      holder.actionView.setText(activity.getString(R.string.app_inbox_cta_default));
    }


    // An image path is loaded through loadImage. Without one, the default icon is set directly.
    if (!TextUtils.isEmpty(msg.getImageFilePath())) {
      loadImage(msg.getImageFilePath(), holder.categoryIcon, R.drawable.ic_inbox_default);
    } else {
      holder.categoryIcon.setImageResource(R.drawable.ic_inbox_default);
    }

    // fit the item height and the title/subtitle lines to the text
    int defaultHeight =
        activity.getResources().getDimensionPixelSize(R.dimen.app_inbox_item_height);
    // For example, if app_inbox_item_height resolves to 200 px, the text may push the card up to
    // 300 px.
    float maxTextHeight = defaultHeight * HEIGHT_MULTIPLIER;

    // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredHeight below gives the button's
    // natural height even before layout.
    holder.actionView.measure(0, 0);
    StaticLayout titleLayout = createTextLayout(title, R.dimen.app_inbox_title_size, R.string.typeface_robotoReg);
    StaticLayout messageLayout = createTextLayout(message, R.dimen.app_inbox_message_size, R.string.typeface_robotoLight);

    // This is the height of the full wrapped title plus subtitle with no line limit, at the width
    // computed in createTextLayout.
    float textHeight = titleLayout.getHeight() + messageLayout.getHeight();
    LOG.debug("textHeight = " + textHeight);
    // Covers everything in the card except the two text blocks: text top margin, button height,
    // top and bottom padding, button top margin and two smallest-drawable heights.
    int otherElementsHeight = activity.getResources().getDimensionPixelOffset(R.dimen.app_inbox_text_margin_top)
        + holder.actionView.getMeasuredHeight()
        + activity.getResources().getDimensionPixelOffset(R.dimen.app_inbox_item_info_padding) * 2
        + activity.getResources().getDimensionPixelOffset(R.dimen.app_inbox_cta_margin_top)
        + activity.getResources().getDimensionPixelOffset(R.dimen.drawable_size_smallest) * 2;
    float totalHeight = otherElementsHeight + textHeight;
    // With a 200 px default and a 300 px cap, a total of 350 gives 300 plus the extra-space
    // dimension, 250 gives 250, and 150 is raised to the 200 minimum.
    if (totalHeight > maxTextHeight) {
      holder.background.getLayoutParams().height = (int) maxTextHeight + activity.getResources().getDimensionPixelSize(R.dimen.app_inbox_extra_space);
    } else {
      if (totalHeight > defaultHeight) {
        holder.background.getLayoutParams().height = (int)totalHeight;
      } else {
        holder.background.getLayoutParams().height = defaultHeight;
      }
    }

    // The room left for title and subtitle once the card height is fixed.
    float availbleHeight = holder.background.getLayoutParams().height - otherElementsHeight;

    // getHeight and getLineCount are ints, so this is integer division: 100 px over 3 lines gives
    // 33.
    float titleLineHeight = titleLayout.getHeight() / titleLayout.getLineCount();
    float messageLineHeight = messageLayout.getHeight() / messageLayout.getLineCount();

    if (itemParams == null) {
      itemParams = (LinearLayout.LayoutParams)holder.titleView.getLayoutParams();
    }

    if (subtitleParams == null) {
      subtitleParams = (LinearLayout.LayoutParams)holder.subtitleView.getLayoutParams();
    }

    // Limits are reset before any trimming, so a recycled holder does not keep the limits set for
    // a longer earlier message.
    holder.titleView.setMaxLines(Integer.MAX_VALUE);
    holder.subtitleView.setMaxLines(Integer.MAX_VALUE);
    // With 120 px available, a 40 px title and 20 px message lines, 80 px remain and the subtitle
    // gets 4 lines. With a 110 px title at 22 px per line, only 10 px remain. The title then gets
    // (120 - 20) / 22 = 4 lines and the subtitle gets 32 / 20 = 1 line.
    if (availbleHeight < textHeight) {
      float remainHeight = availbleHeight - titleLayout.getHeight();
      if (remainHeight > messageLineHeight) {
        holder.subtitleView.setMaxLines((int)(remainHeight / messageLineHeight));
      } else {
        int maxTitleLines = (int)((availbleHeight - messageLineHeight) / titleLineHeight);
        holder.titleView.setMaxLines(maxTitleLines);
        remainHeight = availbleHeight - (maxTitleLines * titleLineHeight);
        holder.subtitleView.setMaxLines((int)(remainHeight / messageLineHeight));
      }
    } else {
      holder.titleView.setLayoutParams(itemParams);
      holder.subtitleView.setLayoutParams(subtitleParams);
    }

    // Listeners are created on every bind and capture this position's msg, so a recycled holder
    // reports its current message.
    holder.actionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCtaClick(msg);
        }
      }
    });

    holder.background.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onItemClick(msg);
        }
      }
    });

    holder.removeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onRemoveClick(msg);
        }
      }
    });
  }

  class InboxViewHolder extends RecyclerView.ViewHolder {
    final View root;
    final View background;
    final RelativeLayout container;
    final ImageView backgroundImage;
    private LinearLayout infoContainer;
    final RelativeLayout header;
    final CustomTextView titleView;
    final CustomTextView subtitleView;
    final VerticalTextView categoryView;
    final ImageView categoryIcon;
    final CustomTextView actionView;
    final ImageView removeButton;

    InboxViewHolder(View itemView) {
      super(itemView);
      root = itemView;
      infoContainer = (LinearLayout)itemView.findViewById(R.id.inbox_info_container);
      background = itemView.findViewById(R.id.rlBackground);
      container = (RelativeLayout)itemView.findViewById(R.id.inbox_item_container);
      backgroundImage = (ImageView) itemView.findViewById(R.id.ivBackground);
      header = (RelativeLayout)itemView.findViewById(R.id.rlHeader);
      titleView = (CustomTextView)itemView.findViewById(R.id.inboxTitle);
      subtitleView = (CustomTextView)itemView.findViewById(R.id.inboxSubtitle);
      categoryView = (VerticalTextView)itemView.findViewById(R.id.tvCategoryName);
      categoryIcon = (ImageView)itemView.findViewById(R.id.ivCategoryIcon);
      actionView = (CustomTextView)itemView.findViewById(R.id.tvCategoryAction);
      removeButton = (ImageView) itemView.findViewById(R.id.ivRemoveNotification);
    }

  }

  /**
   * The new list goes through the same expiry filter and sort, and then every row is rebound.
   */
  public void setMessages(ArrayList<LeanplumInboxMessage> messages) {
    filterMessages(messages);
    notifyDataSetChanged();
  }

  /**
   * expiration_ts is read as seconds and multiplied by 1000 to compare with
   * System.currentTimeMillis. A value of 1000 becomes 1,000,000 ms, and the message is kept while
   * the current time is at or below that. Messages with no data, or with a missing or non-positive
   * value, are always kept. A JSONException drops the message, because the add is skipped.
   */
  private void filterMessages(ArrayList<LeanplumInboxMessage> messages) {
    ArrayList<LeanplumInboxMessage> temp = new ArrayList<>();
    long currTime = System.currentTimeMillis();
    LOG.debug("INBOX_CHECK, MESSAGES_2 = " + messages.size());
    for (LeanplumInboxMessage msg : messages) {
      LOG.debug("INBOX_CHECK, msg2 = " + msg.getMessageId() + ", " + msg.getTitle());
      long expTime = 0;
      if (msg.getData() != null && msg.getData().optLong("expiration_ts") > 0) {
        try {
          expTime = msg.getData().getLong("expiration_ts");
          expTime *= 1000;
          if (expTime >= currTime) {
            temp.add(msg);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        temp.add(msg);
      }
    }
    // Comparing the second timestamp to the first gives descending order, so the most recently
    // delivered message comes first.
    Collections.sort(temp, new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareByDelivery((LeanplumInboxMessage) o1, (LeanplumInboxMessage) o2);
      }

      public int compareByDelivery(LeanplumInboxMessage info_1, LeanplumInboxMessage info_2) {
        return info_2.getDeliveryTimestamp().compareTo(info_1.getDeliveryTimestamp());
      }
    });
    this.messages = temp;
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  private StaticLayout createTextLayout(String text, int sizeResId, int typeFaceResId) {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // Approximates the text column width: the screen width minus the item margin on both sides,
    // the left and right info padding and the header width. This makes the StaticLayout wrap close
    // to how the TextViews will.
    int width = metrics.widthPixels - activity.getResources().getDimensionPixelSize(R.dimen.app_inbox_item_margin_width) * 2
        - (activity.getResources().getDimensionPixelOffset(R.dimen.app_inbox_item_info_padding) + activity.getResources().getDimensionPixelOffset(R.dimen.app_inbox_item_info_padding_right))
        - activity.getResources().getDimensionPixelOffset(R.dimen.app_inbox_item_header_width);
    TextPaint textPaint = new TextPaint();
    textPaint.setTextSize(activity.getResources().getDimensionPixelSize(sizeResId));
    textPaint.setTypeface(TypefaceCache.getTypeface(activity, activity.getResources().getString(typeFaceResId)));
    Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    // Uses a spacing multiplier of 1.0, no extra spacing and font padding included.
    return new StaticLayout(text, textPaint, width, alignment, 1.0f, 0.0f, true);
  }

  private void loadImage(@Nullable String url, ImageView imageView, @DrawableRes int defaultImage) {
    // Nothing is loaded once the activity is finishing. Glide is bound to the application
    // instance, and the default drawable serves as both placeholder and error image.
    if (activity == null || activity.isFinishing()) {
      return;
    }
    Glide.with(ViaRiderApplication.getInstance())
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.RESULT)
        .placeholder(ContextCompat.getDrawable(activity, defaultImage))
        .crossFade()
        .centerCrop()
        .error(ContextCompat.getDrawable(activity, defaultImage))
        .into(imageView);
  }

}
