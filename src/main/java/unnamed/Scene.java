package unnamed;

/**
 * Base for screens driven by regular tick and render calls.
 */
public abstract class Scene {
   private ControlView currentView;
   public Application2 gameContext;


   public Scene(Application2 gameContext){
      this.gameContext = gameContext;
   }


   public abstract void tick();


   public void setCurrentView(ControlView view){
      this.currentView = view;
   }


   public abstract void render();
}
