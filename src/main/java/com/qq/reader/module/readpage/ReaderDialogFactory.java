/*
 * Static builder that maps a dialog id to an AlertDialog carrying the alert icon, a title and, for
 * some ids, a message. Ids not listed keep the default title and get no message, and args is not
 * read here.
 */
package com.qq.reader.module.readpage;

import android.app.Activity;
import android.app.Dialog;

import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.view.AlertDialog;

/**
 * Builds the reader's dialogs with their title and default message; the activity adds the
 * buttons (and messages from its arguments) in createDialog.
 */
public class ReaderDialogFactory {

    public static Dialog create(Activity activity, int id, Object args) {
        AlertDialog dialog = new AlertDialog(activity);
        dialog.setIcon(R.drawable.alert_dialog_icon);
        // Default title, kept by ids that set only a message (301, 306) and by ids not listed.
        String title = "提示";
        String message = null;
        // Ids that share a case (301/306 and 304/305) get identical dialogs here; only the buttons
        // the caller adds can tell them apart.
        switch (id) {
            case 301:
            case 306:
                message = "该操作需要登录，是否现在登录？";
                break;
            case 303:
                title = "登录已过期";
                break;
            case 304:
            case 305:
                title = "加入书架";
                message = "喜欢这本书就加入书架吧，方便下次阅读。";
                break;
            case 400:
                title = "书籍已变更";
                message = "本书文件已改变，将从头开始阅读。";
                break;
            case 500:
                title = "打开失败";
                // Some titles and messages come from string resources, which is why the activity
                // is passed in.
                message = activity.getString(R.string.dialog_readfailed_msg);
                break;
            case 600:
                title = "授权失败";
                message = "本书授权验证失败，无法阅读。";
                break;
            case 601:
                title = "授权已过期";
                message = "本书的阅读授权已过期。";
                break;
            case 602:
                title = "授权出错";
                message = "获取授权时出错，是否查看本书目录？";
                break;
            case 603:
                title = "没有授权";
                message = "当前帐号没有本书的阅读授权，请切换帐号。";
                break;
            case 604:
                title = "需要登录";
                message = "阅读本书需要先登录。";
                break;
            case 605:
                title = "进度跳转";
                break;
            case 606:
                title = activity.getString(R.string.alert_dialog_buy);
                break;
            case 607:
                title = "购买失败";
                break;
            case 608:
                title = "余额不足";
                break;
            case 610:
                title = activity.getString(R.string.alert_dialog_rent);
                break;
            default:
                break;
        }
        dialog.setTitle(title);
        // A null message leaves the dialog without one, so the caller can fill it from its
        // arguments.
        if (message != null) {
            dialog.setMessage(message);
        }
        return dialog;
    }
}
