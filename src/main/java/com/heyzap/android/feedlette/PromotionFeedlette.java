/*
 * A feed row that promotes one game out of a JSON list, drawn with the game row layout plus a
 * visible promoted label. The constructor picks the game, stores it in the extras with a promoted
 * flag, and builds the check-in count text. render caches the child views in a holder on the
 * view's tag and rebinds them on reuse.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Game;
import com.heyzap.android.view.FacesView;

import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFeedlette extends Feedlette {


  static class ViewHolder {
    SmartImageView pictureView;
    TextView gameNameView;
    TextView checkinDetailsView;
    TextView promotedView;
    FacesView faceContainerView;
    
  }
  
  private Game game;

  private String checkinDetailsText;

  public PromotionFeedlette(JSONObject data) throws JSONException {
    super(R.layout.game_feedlette);

    // The array must be non-empty; with no entries, game stays null when it is stored and read
    // below.
    JSONArray games = data.getJSONArray("games");

    // Keeps the first game in the list that is not installed on this device, else the last one.
    for (int i = 0; i < games.length(); i++) {
      // For example, with three games where only the second is not installed, the loop stops at
      // index 1.
      game = new Game(games.getJSONObject(i));

      if (!game.isInstalled()) {
        break;
      }
    }

    this.getExtras().putParcelable("game", game);
    this.getExtras().putBoolean("promoted", true);

    // Always set to a non-null string here, so the GONE branch in render is never taken for this
    // class. NumberFormat groups by locale, so 2500 gives "2,500 check ins" in an English locale.
    checkinDetailsText = NumberFormat.getInstance().format(game.getTotalCheckins()) + " check ins";
  }

  public View render(View view, Context context) {
    ViewHolder holder;

    if (view == null) {
      view = this.getInflater().inflate(this.layout, null);

      holder = new ViewHolder();
      holder.pictureView = (SmartImageView) view.findViewById(R.id.icon);
      holder.gameNameView = (TextView) view.findViewById(R.id.action);
      holder.checkinDetailsView = (TextView) view.findViewById(R.id.checkin_count);
      holder.faceContainerView = (FacesView) view.findViewById(R.id.user_icons);
      holder.promotedView = (TextView) view.findViewById(R.id.promoted);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    holder.pictureView.setImage(game.getIcon(), Integer.valueOf(R.drawable.games_tab_icon));
    holder.gameNameView.setText(game.getName());

    if (checkinDetailsText != null) {
      holder.checkinDetailsView.setText(checkinDetailsText);
      holder.checkinDetailsView.setVisibility(View.VISIBLE);
    } else {
      holder.checkinDetailsView.setVisibility(View.GONE);
    }
    
    // The promoted label is shown on every bind, whatever state it has in the layout.
    holder.promotedView.setVisibility(View.VISIBLE);

    holder.faceContainerView.setFaceUrls(game.getPlayerFaceUrls(), 3, 5);

    return view;
  }

}
