/*
 * Binds one FileInfo into a file-list row built from a RelativeLayout. findViews caches the file
 * icon, instant icon, name, tip, type and imported views, and setData then fills them from the
 * FileInfo and the two drawables. findViews must run after the children are inflated and before
 * setData or getIcon are used, because both rely on the cached fields.
 */
package com.qq.reader.filebrowser.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.reader.lite.tgxcj.R;

public class IconifiedTextView extends RelativeLayout {
  private TextView typeView;
  private TextView tipView;
  private TextView nameView;
  private TextView importedView;
  private ImageView fileIcon;
  private ImageView instantIcon;

  /**
   * Returns the instant icon view, which stays null until findViews has run.
   */
  public ImageView getIcon() {
    return this.instantIcon;
  }

  public IconifiedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IconifiedTextView(Context context) {
    super(context);
  }

  public void findViews() {
    this.fileIcon = ((ImageView) findViewById(R.id.fileicon));
    this.instantIcon = ((ImageView) findViewById(R.id.instand_icone));
    this.nameView = ((TextView) findViewById(R.id.filename));
    this.tipView = ((TextView) findViewById(R.id.filetip));
    this.typeView = ((TextView) findViewById(R.id.filetype_text));
    this.importedView = ((TextView) findViewById(R.id.file_imported));
  }

  /**
   * The instant drawable takes priority over file state: when present, it shows the instant icon
   * and removes the imported label. Otherwise the label is hidden with INVISIBLE, which keeps its
   * space, for STATE_IMPORTED or state 4, and is shown for any other state.
   */
  public void setData(FileInfo fileInfo, Drawable instantDrawable, Drawable fileIconDrawable) {
    if (instantDrawable != null) {
      this.instantIcon.setVisibility(VISIBLE);
      this.instantIcon.setImageDrawable(instantDrawable);
      this.importedView.setVisibility(GONE);
    } else if ((fileInfo.getState() == FileInfo.STATE_IMPORTED) || (fileInfo.getState() == 4)) {
      this.importedView.setVisibility(INVISIBLE);
      this.instantIcon.setVisibility(INVISIBLE);
    } else {
      this.importedView.setVisibility(VISIBLE);
      this.instantIcon.setVisibility(INVISIBLE);
    }

    this.fileIcon.setImageDrawable(fileIconDrawable);
    this.nameView.setText(fileInfo.getName());
    this.tipView.setText(fileInfo.getTip());
    String typeText = fileInfo.getTypeText();
    // A null or empty type text collapses the type view with GONE instead of showing a blank
    // label.
    if ((typeText != null) && (typeText.length() > 0)) {
      this.typeView.setVisibility(VISIBLE);
      this.typeView.setText(fileInfo.getTypeText());
    } else {
      this.typeView.setVisibility(GONE);
    }
  }
}
