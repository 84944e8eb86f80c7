/*
 * Holds one listed memo's id, thumbnail, title, date and text as fixed values, plus a checked flag
 * that the list changes. getHeaderText builds the HTML line shown ahead of the memo's text.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.graphics.Bitmap;
import android.text.Html;

/**
 * One row of the history, favorites or scripts list, with the check mark used in delete mode.
 */
public class MemoListItem {
  private final int id;
  private final Bitmap thumbnail;
  private final String title;
  private final String date;
  private final String text;
  /**
   * Starts unchecked, and only setChecked changes it.
   */
  private boolean checked = false;

  public MemoListItem(final int id, final Bitmap thumbnail, final String title,
                      final String date, final String text
  ) {
    this.id = id;
    this.thumbnail = thumbnail;
    this.title = title;
    this.date = date;
    this.text = text;
  }

  public int getId() {
    return id;
  }

  public Bitmap getThumbnail() {
    return thumbnail;
  }

  public String getTitle() {
    return title;
  }

  public String getText() {
    return text;
  }

  public boolean getChecked() {
    return checked;
  }

  public void setChecked(final boolean checked) {
    this.checked = checked;
  }

  /**
   * HTML shown before the row's text: the title in bold when there is one, then the date.
   */
  public String getHeaderText() {
    // A null or empty title gives no bold part, so the header is the date alone. Both parts are
    // HTML-escaped, so a title such as "a<b" shows literally instead of opening a tag. For title
    // "T" and date "d" the result is "<b>T</b> <small>d</small><br>".
    final String titlePart = (title == null || title.isEmpty())
        ? "" : "<b>" + Html.escapeHtml(title) + "</b> ";
    return titlePart + "<small>" + Html.escapeHtml(date == null ? "" : date) + "</small><br>";
  }
}
