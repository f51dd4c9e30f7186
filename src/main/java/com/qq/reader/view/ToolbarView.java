/*
 * Builds a bottom note-entry panel with a multi-line text field and cancel/confirm buttons, and
 * reports the outcome to one optional InputListener. Confirming dismisses the panel and passes on
 * the field's text. The cancel button uses the panel's cancel path, so it reaches the same
 * OnCancelListener as the other ways of cancelling, and onInputCancelled fires once per
 * cancellation.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Note input box: confirm hands the text over, cancel (button, back or outside) reports cancelled. */
public class ToolbarView extends ReaderPanel {

    public interface InputListener {
        void onInputConfirmed(String text);

        void onInputCancelled();
    }

    private final EditText input;
    private InputListener listener;

    public ToolbarView(Activity activity) {
        super(activity, Gravity.BOTTOM, true);
        label(root, "笔记");
        input = new EditText(activity);
        // A minimum of three lines, with the text anchored at the top, makes the box a writing
        // area even when it is empty.
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        root.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = row(root);
        button(buttons, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the button goes through the OnCancelListener
                // registered below.
                cancel();
            }
        });
        button(buttons, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss, not cancel, so confirming never also triggers onInputCancelled.
                dismiss();
                if (listener != null) {
                    listener.onInputConfirmed(input.getText().toString());
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onInputCancelled();
                }
            }
        });
    }

    public void setDefaultText(String text) {
        // Null becomes empty text, and the cursor is then moved to the end so typing continues the
        // given note.
        input.setText(text == null ? "" : text);
        input.setSelection(input.getText().length());
    }

    public void setInputListener(InputListener l) {
        listener = l;
    }
}
