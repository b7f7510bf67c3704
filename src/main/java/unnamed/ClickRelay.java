/*
 * Forwards every click on the view it is registered with to its MessagePanel's handleClick.
 */
package unnamed;

import android.view.View;

final class ClickRelay implements View.OnClickListener {
   private MessagePanel owner;

   ClickRelay(MessagePanel _owner) {
      this.owner = _owner;
   }

   @Override
   public final void onClick(View view) {
      this.owner.handleClick();
   }
}
