/*
 * Static helpers refresh the title bar's avatar area from the login state and from pending
 * notices. bindTitleAvatar switches between the logged-in look, which is a 33dp avatar with its
 * cover overlay and the user's picture, and the logged-out look, which is a 27dp default picture
 * with the overlay hidden. updateRedDot shows the dot beside the avatar when any notice is
 * pending. Both methods find their views by id inside the passed view.
 */
package com.qq.reader.module.bookshelf;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.imageloader.ImageLoader;
import com.qq.reader.common.imageloader.ImageOptions;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.protocol.ProtocolUtils;
import com.qq.reader.common.utils.CommonUtility;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.lite.tgxcj.R;

public class TitleBarAvatarHelper
{
  public static void bindTitleAvatar(View view)
  {
    ImageView avatar = (ImageView)view.findViewById(R.id.title_bar_avatar);
    ImageView avatarCover = (ImageView)view.findViewById(R.id.title_bar_avatar_cover);
    if (LoginHelper.isLoggedIn())
    {
      avatarCover.setVisibility(View.VISIBLE);
      // The layout params are cast to RelativeLayout params, so the avatar has to sit inside a
      // RelativeLayout.
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
      layoutParams.height = layoutParams.width = CommonUtility.dip2px(33.0F);
      avatar.setLayoutParams(layoutParams);
      // Any exception from reading the user or starting the load is swallowed, which leaves the
      // avatar image as it was.
      try
      {
        String avatarUrl = LoginHelper.getLoginUser().getAvatarUrl();
        ImageLoader.getInstance(view.getContext()).loadImage(avatarUrl, avatar, ImageOptions.getInstance().getAvatarOptions());
      }
      catch (Exception e)
      {
        // loading the avatar is best effort
      }
    }
    else
    {
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
      layoutParams.height = layoutParams.width = CommonUtility.dip2px(27.0F);
      avatar.setLayoutParams(layoutParams);
      avatarCover.setVisibility(View.INVISIBLE);
      avatar.setImageResource(R.drawable.profile_default_small_avator);
    }
  }

  public static void updateRedDot(View view)
  {
    ImageView redDot = (ImageView)view.findViewById(R.id.title_bar_avatar_reb_dot);
    if (redDot == null)
      return;
    // The dot is hidden first so that a dot shown earlier clears when no condition holds any more.
    redDot.setVisibility(View.INVISIBLE);
    AdvItem adv = AdvManager.getAvatarAdv();
    // The protocol dot needs both a new protocol and the protocolRedDot flag, and the account dot
    // counts only while logged in. The checks short-circuit in the order written.
    if ((AdvManager.hasUpdate("TYPE_SKIN_LIST_UPDATE")) || (AppConfig.AppConfigHolder.hasNewMessage)
        || ((ProtocolUtils.hasNewProtocol(view.getContext())) && (AppConfig.AppConfigHolder.protocolRedDot))
        || ((adv != null) && (AdvManager.isAdvUnread(adv)))
        || ((LoginHelper.isLoggedIn()) && (AppConfig.AppConfigHolder.hasAccountRedDot(view.getContext()))))
      redDot.setVisibility(View.VISIBLE);
  }
}
