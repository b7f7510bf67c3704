/*
 * Base for screens that keep the shared Application2 context and a current ControlView; subclasses
 * supply update and render.
 */
package unnamed;

public abstract class Scene {
   private ControlView currentView;
   public Application2 context;


   public Scene(Application2 gameContext){
      this.context = gameContext;
   }


   public abstract void update() throws MidletException;


   public void setScreen(ControlView view){
      this.currentView = view;
   }


   public abstract void render() throws MidletException;
}
