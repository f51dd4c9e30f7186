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

  public ImageView getIcon() {
    return this.instantIcon;
  }

  public IconifiedTextView(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);
  }

  public IconifiedTextView(Context paramContext) {
    super(paramContext);
  }

  public void findViews() {
    this.fileIcon = ((ImageView) findViewById(R.id.fileicon));
    this.instantIcon = ((ImageView) findViewById(R.id.instand_icone));
    this.nameView = ((TextView) findViewById(R.id.filename));
    this.tipView = ((TextView) findViewById(R.id.filetip));
    this.typeView = ((TextView) findViewById(R.id.filetype_text));
    this.importedView = ((TextView) findViewById(R.id.file_imported));
  }

  public void setDate(FileInfo paramFileInfo, Drawable paramDrawable1, Drawable paramDrawable2) {
    if (paramDrawable1 != null) {
      this.instantIcon.setVisibility(0);
      this.instantIcon.setImageDrawable(paramDrawable1);
      this.importedView.setVisibility(8);
    } else if ((paramFileInfo.getState() == 2) || (paramFileInfo.getState() == 4)) {
      this.importedView.setVisibility(4);
      this.instantIcon.setVisibility(4);
    } else {
      this.importedView.setVisibility(0);
      this.instantIcon.setVisibility(4);
    }

    this.fileIcon.setImageDrawable(paramDrawable2);
    this.nameView.setText(paramFileInfo.getName());
    this.tipView.setText(paramFileInfo.getTip());
    String str = paramFileInfo.getTypeText();
    if ((str != null) && (str.length() > 0)) {
      this.typeView.setVisibility(0);
      this.typeView.setText(paramFileInfo.getTypeText());
    } else {
      this.typeView.setVisibility(8);
    }
  }
}
