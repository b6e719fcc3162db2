/*
 * Custom view that draws one filled, anti-aliased circle in a single color, used as a status
 * light. stateColors maps each LedState to a color. setState looks the color up and passes it to
 * setColor, which stores it and invalidates so that onDraw repaints. initView gives the view a
 * fixed square layout size and starts it in PASSIVE.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"ViewConstructor"})
@SuppressWarnings("UnusedDeclaration")
public class LedView extends View {
   public Paint paint;
   public int color = Color.RED;
   public Map<LedState, Integer> stateColors = new HashMap<>();

   public LedView(Context context) {
      super(context);
      this.initView(context);
   }

   // Width and height both come from the same dimension resource, so the view starts square.
   // PASSIVE and UNKNOWN share red, and ACTIVE is green.
   public final void initView(Context context) {
      int width = (int)context.getResources().getDimension(R.dimen.default_led_size);
      int height = (int)context.getResources().getDimension(R.dimen.default_led_size);
      this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
      this.stateColors.put(LedView.LedState.PASSIVE, Color.RED);
      this.stateColors.put(LedView.LedState.ACTIVE, Color.GREEN);
      this.stateColors.put(LedView.LedState.UNKNOWN, Color.RED);
      // Calling setState before the paint exists works because setColor only stores the color and
      // invalidates; the paint is first used in onDraw.
      this.setState(LedView.LedState.PASSIVE);
      this.paint = new Paint();
      this.paint.setAntiAlias(true);
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int width = this.getWidth();
      int height = this.getHeight();
      int paddingLeft = this.getPaddingLeft();
      int paddingRight = this.getPaddingRight();
      int paddingTop = this.getPaddingTop();
      int paddingBottom = this.getPaddingBottom();
      int contentWidth = width - (paddingLeft + paddingRight);
      int contentHeight = height - (paddingTop + paddingBottom);
      // The circle fits the smaller padded side and is centered in the padded area. For example, a
      // 40x30 view with padding 5 on every side has a 30x20 content area, radius 10 and center
      // (20, 15).
      int radius = Math.min(contentWidth, contentHeight) / 2;
      int horizontalOffset = paddingLeft + contentWidth / 2;
      int verticalOffset = paddingTop + contentHeight / 2;
      this.paint.setColor(this.color);
      canvas.drawCircle((float)horizontalOffset, (float)verticalOffset, (float)radius, this.paint);
   }

   public void setColor(int color) {
      this.color = color;
      this.invalidate();
   }

   public void setState(LedView.LedState state) {
      this.setColor(this.stateColors.get(state));
   }

   public enum LedState {
      PASSIVE,
      ACTIVE,
      UNKNOWN
   }
}
