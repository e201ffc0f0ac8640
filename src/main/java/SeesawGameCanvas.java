/*
 * Runs the screens of a seesaw game. It builds each screen's widget layers, sends buffered key and
 * touch input to the current scene, advances per-frame logic and paints. Input from setTouchPoint
 * and setPendingKey is parked in the left and right fields, then consumed and cleared once per
 * update call, so all input is acted on during the update tick. Current and previous scene codes
 * live in ColorCodec: setScene and enterSubScene pack a new code, build that screen's layers into
 * scene, then release whatever the screen being left held. The highest unlocked level survives
 * restarts as a two-byte record in a record store. initialize must run before update or paint,
 * because it creates the layer list, level, popup and dialog those methods use.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Scene controller of the Seesaw game. 
 */
public class SeesawGameCanvas
{
    /**
     * Host canvas handed to the constructor.
     */
    Canvas canvas;

    Settings settings;

    /**
     * Seesaw world shared by several screens. On the menu it is a layer and its selectedIndex is
     * the menu cursor. In play it is restarted for each level and stepped every frame. It also
     * holds the peak unlocked level, which gates level selection and is what the progress record
     * persists.
     */
    LevelScene level;

    /**
     * Layer list that paint and update walk. Most scene changes clear it and add layers starting
     * with the full-screen background, so later adds sit over earlier ones.
     */
    SceneLayers scene;

    /**
     * Shared widgets and strings. Widgets for a single screen, such as scrollText, levelGrid and
     * story, are created when that screen is entered and set to null by setScene when it is left.
     */
    UiResources resources;

    /**
     * Short-lived message box centred over the popup background. While it is visible, handleTouch
     * and handleKey use the next input only to dismiss it.
     */
    TimedText popup;

    /**
     * Two-action bar built from the same background as the popup. In level select, while it is
     * active, it takes the confirm and back keys before the grid can see them.
     */
    BottomBar dialog;

    /**
     * Flag that decides whether a level-select confirm starts a level or only sets dialog labels.
     * Its value is saved as byte 0 of the progress record.
     */
    boolean progressLoaded;

    /**
     * Key code queued as a press, replayed by update through handleKey with isPressed true. -99
     * means nothing is queued, and update resets the field to -99 after every tick.
     */
    int pendingLeftKey = -99;

    /**
     * Key code queued as a release, replayed by update with isPressed false. Like the press slot,
     * -99 means empty.
     */
    int pendingRightKey = -99;

    /**
     * Pointer position queued as a press. (-1,-1) means none. update only treats it as pending
     * when both coordinates are above 0, so a touch exactly on column 0 or row 0 is ignored.
     */
    Point leftTouch = new Point( -1, -1 );

    /**
     * Pointer position queued as a release, with the same (-1,-1) empty value and the same
     * positive-coordinate test in update.
     */
    Point rightTouch = new Point( -1, -1 );

    /**
     * Milliseconds left before a timed transition. update lowers it by 1000/fps each tick and
     * clamps it at 0. The logo screen sets it to 1500 and moves to the menu once it reads 0.
     */
    int transitionTimer;

    /**
     * Keeps only the canvas; every other object is built later in initialize.
     */
    public SeesawGameCanvas( Canvas canvas )
    {
        this.canvas = canvas;
    }

    /**
     * Order matters here: resources and level must exist before loadProgress, which reads and
     * writes the level's peak, and the popup must exist before any scene is set, because handleKey
     * and paint query it.
     */
    public void initialize()
    {
        resources = new UiResources();
        scene = new SceneLayers();
        level = new LevelScene( 0, 0,
                UiResources.screenWidth, UiResources.screenHeight );
        progressLoaded = false;
        progressLoaded = true;
        // Reads saved progress now that level exists; for a brand-new store the record is seeded
        // from the level's default peak.
        loadProgress();
        // Prepared before any level-select dialog can call Progression.unlock.
        Progression.init();
        
        Image popBgImage = null;
        Image popLeftImage = null;
        // The popup background sets the size and position of both the popup and the dialog; the
        // second image becomes the dialog icon.
        try
        {
            popBgImage = Image.createImage( "/pop_bg.png" );
            popLeftImage = Image.createImage( "/pop_button_bg.png" );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        // Centres the box: x = (screenWidth - width) / 2. For example, a 200x100 image on a
        // 240x320 screen lands at (20,110).
        popup = new TimedText( ( UiResources.screenWidth - popBgImage.getWidth() ) / 2,
                ( UiResources.screenHeight - popBgImage.getHeight() ) / 2,
                popBgImage.getWidth(), popBgImage.getHeight() );
        dialog = new BottomBar( ( UiResources.screenWidth - popBgImage.getWidth() ) / 2,
                ( UiResources.screenHeight - popBgImage.getHeight() ) / 2,
                popBgImage.getWidth(), popBgImage.getHeight() );
        // The text area is inset 5 px at each side and 10 px at top and bottom. With the 200x100
        // example that gives (25,120) with size 190x80. The dialog uses the same inset.
        popup.setTextArea( ( UiResources.screenWidth - popBgImage.getWidth() ) / 2 + 5,
                ( UiResources.screenHeight - popBgImage.getHeight() ) / 2 + 10,
                popBgImage.getWidth() - 10, popBgImage.getHeight() - 20 );
        dialog.setTextArea( ( UiResources.screenWidth - popBgImage.getWidth() ) / 2 + 5,
                ( UiResources.screenHeight - popBgImage.getHeight() ) / 2 + 10,
                popBgImage.getWidth() - 10, popBgImage.getHeight() - 20 );
        popup.setLineMetrics( ( byte ) 10, ( byte ) 20 );
        dialog.setLineMetrics( ( byte ) 10, ( byte ) 20 );
        popup.setImage( popBgImage, -1 );
        dialog.setImage( popBgImage, -1 );
        dialog.setIcon( popLeftImage );
        popup.setColor( 0xff0000 );
        dialog.setColor( 0xff0000 );
        popup.setAnchor(Graphics.HCENTER, Graphics.VCENTER);
        dialog.setAnchor(Graphics.HCENTER, Graphics.VCENTER);
        // Loads one tune per track index i from the resource "/i.mid", both as a stream and as a
        // path. The code later plays track 0 on the menu, 5 during play, 1 on success and 2 on
        // failure.
        for ( int i = 0; i < Settings.trackCount; i++ )
        {
            Settings.load( getClass().getResourceAsStream( "/" + i + ".mid" ), i );
            Settings.loadPath( "/" + i + ".mid", i );
        }
       
        // The first screen shown is the music prompt. The logo case in setScene is not entered
        // from here.
        setScene( new int[] { ColorCodec.SCENE_MUSIC_PROMPT, 0, 0 } );
    }

    /**
     * Once per frame. Queued press touches go first, then release touches, then queued press and
     * release keys. A touch on a soft key queues a key code through setPendingKey, and the key
     * checks come after the touch checks, so that key is handled in the same tick. The popup timer
     * advances next, then scene logic runs, then every buffer is cleared and the transition timer
     * counts down.
     */
    public void update()
    {
        if(leftTouch.posX>0&&leftTouch.posY>0)
        {
            handleTouch( leftTouch, true );
        }
        if(rightTouch.posX>0&&rightTouch.posY>0)
        {
        	// A release touch reaches handleTouch with isPressed false. Every mapping there
        	// requires a press, so the point is only reset.
        	handleTouch( rightTouch,false );
        }
        if(pendingLeftKey!=-99)
        {
            handleKey( pendingLeftKey, true );
        }
        if(pendingRightKey!=-99)
        {
            handleKey(pendingRightKey , false );
        }

        // The popup only needs ticking while it is showing.
        if(popup.isVisible())
        {
            popup.update();
        }
        // The music prompt, rules, level select and TWELVE screens get no per-frame work here, so
        // their layers are not updated by this method.
        switch(ColorCodec.getScene())
        {
            case ColorCodec.SCENE_LOGO:
            {
                // The logo stays up until the countdown reaches exactly 0; the clamp at the end of
                // update makes sure it can.
                if (transitionTimer == 0)
                {
                    setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );
                }
                break;
            }
            case ColorCodec.SCENE_MENU:
            {
                
                // Menu layers animate, and the level's world is stepped so the seesaw moves behind
                // the menu entries.
                scene.update();
                if ( level != null )
                {
                    level.getWorld().step();
                }
                break;
            }
            case ColorCodec.SCENE_STORY:
            {
                scene.update();
                // Once the typewriter has shown all of the story, play starts by itself. setScene
                // with SCENE_GAME sets up the first play sub-scene.
                if ( resources.story.isFinished() )
                {
                    setScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                }
                break;
            }
            case ColorCodec.SCENE_GAME:
            {
                // Paused and pause-help freeze every layer, so nothing moves behind the pause list
                // or the help text.
                if (ColorCodec.getSubScene() != ColorCodec.GAME_PAUSED && ColorCodec.getSubScene() != ColorCodec.GAME_PAUSE_HELP)
                {
                	scene.update();
                }
                // World logic runs during normal play and during the timer sub-scene. This means
                // the player can still fail while the countdown runs.
                if (( ColorCodec.getSubScene() == ColorCodec.GAME_PLAY|| ColorCodec.getSubScene() == ColorCodec.GAME_TIMER )&& null!= level ){
                	// Falling out of bounds switches to the failed sub-scene. That sub-scene lays
                	// its overlay over the existing layers without clearing them.
                	if (level.isOutOfBounds()){
                		enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_FAILED, 0 } );
                	}else{
                		level.updateWorld();
                		// Keeps the mushroom sprite centred on the level origin and standing on
                		// it: x = originX - width/2, y = originY - height. For example, origin
                		// (120,200) with a 24x16 frame puts it at (108,184).
                		resources.animation.setPosition(level.getOriginX()-resources.animation.getImage().getWidth()/2,level.getOriginY()-resources.animation.getImage().getHeight() );
                		// The fire animation has four frames. When it reaches the last one (index
                		// 3) it is rewound and stopped, and the level is marked ready. handleKey
                		// only fires again once running is false.
                		if(resources.animation.running&&(resources.animation.getFrameCount()==(resources.animation.getFrameIndex()+1))){
                			resources.animation.setFrameIndex(0);
                			resources.animation.setRunning(false);
                			level.setReady(true);
                		}
                	}
                	// Completing the level during play starts the timer sub-scene. Success is
                	// declared only while in that sub-scene, and only once the progress bar's
                	// value is exactly 0. The bar starts at LevelScene.timeLimit.
                	if(level.isLevelComplete()&&ColorCodec.getSubScene() == ColorCodec.GAME_PLAY){
                			enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_TIMER, 0 } );
                	}else if(ColorCodec.getSubScene() == ColorCodec.GAME_TIMER && resources.progressBar!=null && resources.progressBar.getValue()==0){
                		enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_SUCCEEDED, 0 } );
                	}
                	
                }
                break;
            }
        }
        // Clearing every buffer after handling means each queued input is acted on at most once.
        // Anything queued while handling this tick is dropped as well.
        pendingRightKey=-99;
        pendingLeftKey=-99;
        leftTouch.set( -1, -1 );
        rightTouch.set( -1, -1 );
        // Integer milliseconds per tick. For example, at 30 fps the step is 33, so a 1500 timer is
        // at 15 after 45 ticks and is clamped to 0 on the 46th.
        transitionTimer -= 1000/GameCanvas.fps;
        
        // Without the clamp the timer would drift below zero, and the logo screen's exact-zero
        // test could never pass.
        if(transitionTimer<0){
            transitionTimer=0;
        }

    }

    /**
     * The font is set once for all drawing. The scene's layers are painted first; the dialog and
     * then the popup are painted last, so they appear over everything.
     */
    public void paint(Graphics g){
        g.setFont(UiResources.font);
        switch(ColorCodec.getScene()){
            // The start screen is drawn directly with fixed coordinates for a 240x320 area: white
            // fill and a red band 20 px tall at y=120.
            case ColorCodec.SCENE_START:
            {
            	g.setClip(0,0,240,320);
            	g.setColor(0xffffff);
            	g.fillRect(0, 0, 240, 320);
            	g.setColor(0xff0000);
            	g.fillRect(0, 120, 240, 20);
                break;
            }
            // Every other listed scene, including the menu and game cases below, is drawn simply
            // by painting its layer list.
            case ColorCodec.SCENE_LOGO:
            case ColorCodec.SCENE_MUSIC_PROMPT:
            case ColorCodec.SCENE_RULES:
            case ColorCodec.TWELVE:
            case ColorCodec.SCENE_LEVEL_SELECT:
            case ColorCodec.SCENE_STORY:
            {

                scene.paint(g);
                break;
            }
            case ColorCodec.SCENE_MENU:
            case ColorCodec.SCENE_GAME:
            {
                scene.paint(g);
                break;
            }
        }
        // The dialog is drawn only while active, and the popup after it, so a message covers the
        // dialog when both are shown.
        if(dialog.isActive()){
            dialog.paint(g);
        }
        if(popup.visible){
            popup.paint(g);
        }
    }

    /**
     * Queues a pointer position for the next update: true stores it as a press, false as a
     * release. A second call before that update overwrites the first.
     */
    public void setTouchPoint( int x, int y, boolean isLeftAction )
    {

        if ( isLeftAction )
        {
            leftTouch.set( x, y );
        }
        else
        {
            rightTouch.set( x, y );
        }
    }

    /**
     * Turns a touch into the key code that the touched widget stands for and queues it with
     * setPendingKey, so all real actions live in handleKey. While the popup shows, a press inside
     * it hides it, and any touch is then reset to (-1,-1) before the scene mappings see it. The
     * point is reset again on exit, so the same coordinates cannot act twice.
     */
    public void handleTouch( Point touchPos, boolean isPressed )
    {

        if ( popup.isVisible() )
        {
            if ( popup.contains( touchPos ) && isPressed )
            {
                popup.hide();
            }
            touchPos.set( -1, -1 );
        }
        switch ( ColorCodec.getScene() )
        {
            case ColorCodec.SCENE_MUSIC_PROMPT:
            {
                // A press on the left soft key queues -6 and one on the right soft key queues -7.
                // These are the codes handleKey treats as those two keys in every scene.
                if (isPressed && resources.leftSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -6, isPressed );
                }
                else if (isPressed && resources.rightSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -7, isPressed );
                }
                break;
            }
            case ColorCodec.SCENE_MENU:
            {
                if (isPressed && resources.leftSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -6, isPressed );
                }
                break;
            }
            case ColorCodec.SCENE_RULES:
            {
                // The rules arrows queue -1 and -2, which handleKey turns into scrolling the rules
                // text up and down.
                if (isPressed && resources.upArrow.contains( touchPos ) )
                {
                    setPendingKey( -1, isPressed );
                }
                else if (isPressed && resources.downArrow.contains( touchPos ) )
                {
                    setPendingKey( -2, isPressed );
                }
                else if ( isPressed && resources.rightSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -7, isPressed );
                }
                break;
            }
            case ColorCodec.TWELVE:
            {
                if (isPressed && resources.leftSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -6, isPressed );
                }
                else if (isPressed && resources.rightSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -7, isPressed );
                }
                break;
            }
            case ColorCodec.SCENE_LEVEL_SELECT:
            {
                // While the popup is showing, only the dialog's left and right areas are mapped,
                // to -6 and -7. The grid and soft keys are then skipped.
                if ( popup.isVisible() )
                {
                    if ( isPressed && dialog.isOnLeft( touchPos ) )
                    {
                        setPendingKey( -6, isPressed );
                    }
                    else if (isPressed && dialog.isOnRight( touchPos ) )
                    {
                        setPendingKey( -7, isPressed );
                    }
                    break;
                }
                // A press inside the grid lets the grid process the pointer first. If
                // handlePointer returns true, -5 is queued, which handleKey treats as confirming
                // the selected level. Either way the break keeps the soft-key checks from also
                // firing.
                if ( isPressed && resources.levelGrid.contains( touchPos ) )
                {
                    if ( resources.levelGrid.handlePointer( touchPos ) )
                    {
                        setPendingKey( -5, isPressed );
                    }
                    break;
                }
                if ( isPressed && resources.leftSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -6, isPressed );
                }
                else if (isPressed && resources.rightSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -7, isPressed );
                }
                break;
            }
            case ColorCodec.SCENE_STORY:
            {
                if ( isPressed && resources.rightSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -7, isPressed );
                }
                break;

            }
            // During play only the soft keys can be touched; movement and firing come from keys.
            case ColorCodec.SCENE_GAME:
            {
                if ( isPressed && resources.leftSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -6, isPressed );
                }
                else if (isPressed && resources.rightSoftKey.contains( touchPos ) )
                {
                    setPendingKey( -7, isPressed );
                }
                break;
            }
        }


        touchPos.set( -1, -1 );
    }

    /**
     * The flag selects the slot. Callers pass their press state, so true fills the press slot and
     * false the release slot. update later replays these through handleKey with isPressed true and
     * false respectively.
     */
    public void setPendingKey( int keyCode, boolean isLeftAction )
    {

        if ( isLeftAction )
        {
            pendingLeftKey = keyCode;
        }
        else
        {
            pendingRightKey = keyCode;
        }

    }

    /**
     * Acts on one key event for the current scene and, in the game, for the current sub-scene.
     * While the popup shows, any real key press hides it, and the code is then set to -99 so no
     * scene branch acts on it. Releases only matter during play, where they stop movement.
     */
    public void handleKey( int keyCode, boolean isPressed )
    {

        if ( popup.isVisible() )
        {
            if ( keyCode != -99 && isPressed )
            {
                popup.hide();
            }
            keyCode = -99;
        }
        switch ( ColorCodec.getScene() )
        {
            case ColorCodec.SCENE_MUSIC_PROMPT:
            {
                // -6, -5 and the 5 key all mean yes and turn music on; -7 means no and turns it
                // off. Both paths go to the menu.
                if ( isPressed && ( keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5 ) )
                {

                    Settings.musicOn = true;
                    setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );

                }
                else if (isPressed && keyCode == -7 )
                {

                    Settings.musicOn = false;
                    setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );

                }
                break;
            }
            case ColorCodec.SCENE_MENU:
            {
                // Up (-1 or 2) and down (-2 or 8) move the menu cursor, clamped to the range 0 to
                // LevelScene.lastMenuIndex. Presses past either end are ignored.
                if ( isPressed && ( keyCode == -1 || keyCode == Canvas.KEY_NUM2 ) )
                {
                    if ( level.selectedIndex > 0 )
                    {
                        level.selectedIndex--;
                    }
                }
                else if (isPressed && ( keyCode == -2 || keyCode == Canvas.KEY_NUM8 ) )
                {
                    if ( level.selectedIndex < LevelScene.lastMenuIndex )
                    {
                        level.selectedIndex++;
                    }
                }
                else if ( isPressed && ( keyCode == -6 || keyCode == -5|| keyCode == Canvas.KEY_NUM5) )
                {

                    if ( level.selectedIndex == 0 ) //略缩图
                    {
                    	setScene( new int[] { ColorCodec.SCENE_LEVEL_SELECT, 0, 0 } );
                    	
                    }
                    else if ( level.selectedIndex == 1 ) //声音
                    {
                    	// Turning music back on restarts track 0 the same way entering the menu
                    	// does; turning it off only flips the setting.
                    	Settings.setMusic( !Settings.musicOn );
                        if ( Settings.musicOn )
                        {
                            Settings.play( 0, true );
                        }
                    }
                    else if ( level.selectedIndex == 2 ) //规则
                    {
                    	setScene(new int[] { ColorCodec.SCENE_RULES, 0, 0 });
                    }
                    else if ( level.selectedIndex == 3 )//退出
                    {
                    	// Clearing this shared flag is how the menu's exit entry ends the run.
                    	GameCanvas.running=false;
                    }
                }
                break;
            }
            case ColorCodec.SCENE_RULES:
            {
                // -7 leaves the rules for the menu. The rules widgets are then released by the
                // clean-up at the end of setScene.
                if (isPressed && keyCode == -7 )
                {

                    setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );

                }
                else if (isPressed && keyCode == -1 )
                {
                    resources.scrollText.scrollUp();
                }
                else if (isPressed && keyCode == -2 )
                {
                    resources.scrollText.scrollDown();
                }
                break;
            }
            case ColorCodec.TWELVE:
            {
                if ( isPressed && keyCode == -7 )
                {
                    setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );
                }
                break;
            }
            case ColorCodec.SCENE_LEVEL_SELECT:
            {
                // While the dialog is active it consumes confirm and back keys. Confirm hides it
                // and tries Progression.unlock(1). On success progressLoaded is set and message 29
                // shows for 1500 ms; otherwise message 27 shows. The break keeps the grid from
                // also reacting to the same key.
                if ( dialog.isActive() )
                {
                    if ( isPressed && ( keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6 ) )
                    {
                        dialog.hide();
                        if ( Progression.unlock( 1 ) )
                        {
                            progressLoaded = true;
                            popup.setText( resources.strings[29] );
                            popup.showFor( 1500 );
                        }
                        else
                        {
                            popup.setText( resources.strings[27] );
                            popup.showFor( 1500 );
                        }
                    }
                    else if ( isPressed && keyCode == -7 )
                    {
                        dialog.hide();
                    }
                    break;
                }
                // With progress available, the chosen level is the grid index plus 1. For example,
                // cell 4 is level 5, which is refused with message 31 if the peak is 3. Level 1
                // opens with the story screen; any other level goes straight to play.
                if ( isPressed && ( keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6 ) )
                {
                    if ( progressLoaded )
                    {
                        int selectedLevel = resources.levelGrid.getSelectedIndex() + 1;
                        if ( selectedLevel > level.getPeakLevel() )
                        {
                            popup.setText( resources.strings[31] );
                            popup.showFor( 1500 );
                            break;
                        }
                        level.setLevelNumber( selectedLevel );
                        if ( selectedLevel == 1 )
                        {
                            setScene( new int[] { ColorCodec.SCENE_STORY, 0, 0 } );
                        }
                        else
                        {
                            setScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                        }
                    }
                    else
                    {
                        // Without progressLoaded, no level starts; the dialog's labels are filled
                        // from strings 2 and 3 instead.
                        dialog.setLabels( "", resources.strings[2], resources.strings[3] );
                    }
                }
                else if ( isPressed && ( keyCode == Canvas.KEY_NUM2 || keyCode == -1 ) )
                {
                    // 2/-1 and 8/-2 page the grid, while 4/-3 and 6/-4 step its selection one
                    // cell.
                    resources.levelGrid.pageUp();
                }
                else if ( isPressed && ( keyCode == Canvas.KEY_NUM8 || keyCode == -2 ) )
                {
                    resources.levelGrid.pageDown();
                }
                else if ( isPressed && ( keyCode == Canvas.KEY_NUM4 || keyCode == -3 ) )
                {
                    resources.levelGrid.selectPrevious();
                }
                else if ( isPressed && ( keyCode == Canvas.KEY_NUM6 || keyCode == -4 ) )
                {
                    resources.levelGrid.selectNext();
                }
                else if ( isPressed && keyCode == -7 )
                {
                    setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );
                }
                break;
            }
            case ColorCodec.SCENE_STORY:
            {
                // -7 skips the rest of the story and starts play.
                if ( isPressed && keyCode == -7 )
                {
                    setScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                }
                break;
            }
            case ColorCodec.SCENE_GAME:
            {
                // In play, 4/-3 sets a speed of -4 and 6/-4 sets +4. Every earlier branch requires
                // a press, so any release reaching the final branch sets the speed back to 0.
                // Holding 6 therefore moves at 4 until the key is released.
                if ( ColorCodec.getSubScene() == ColorCodec.GAME_PLAY )
                {
                    if ( isPressed && ( keyCode == Canvas.KEY_NUM4 || keyCode == -3 ) )
                    {
                    	level.setMoveSpeed(-4);
                    }
                    else if (isPressed && ( keyCode == Canvas.KEY_NUM6 || keyCode == -4 ) )
                    {
                    	level.setMoveSpeed(4);
                    }
                    else if ( isPressed && ( keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == Canvas.KEY_NUM8 || keyCode== -2 ) )
                    {
                    	// A shot is only taken when the previous mushroom animation has finished.
                    	// Starting it marks the level not ready until update rewinds the
                    	// animation.
                    	if(!resources.animation.running){
                    		resources.animation.setRunning( true );
                        	level.setReady( false );
                    		level.fire();
                    	}
                    }
                    else if (isPressed && keyCode == -6 )
                    {
                    	// -6 opens the pause list over the frozen play layers. The break leaves
                    	// the switch at once.
                    	enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PAUSED, 0 } );
                    	break;
                    }
                    else if (!isPressed )
                    {
                    	level.setMoveSpeed(0);
                    }
                }
                else if ( ColorCodec.getSubScene() == ColorCodec.GAME_FAILED )
                {

                    if ( isPressed && ( keyCode == -6 || keyCode == Canvas.KEY_NUM5|| keyCode == -5) )
                    {
                    	// A retry keeps the same level number. Re-entering GAME_PLAY rebuilds all
                    	// layers and calls startLevel, which resets the world.
                    	level.setLevelNumber( level.getLevelNumber() );
                    	enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                    }
                    else if (isPressed && keyCode == -7 )
                    {
                        setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );
                    }
                }
                else if ( ColorCodec.getSubScene() == ColorCodec.GAME_SUCCEEDED )
                {
                    if ( isPressed && ( keyCode == -6 || keyCode == Canvas.KEY_NUM5|| keyCode == -5 ) )
                    {
                    	// The level number is advanced before play is rebuilt. The peak has
                    	// already been set and saved when this sub-scene was entered.
                    	level.advanceLevel();
                    	enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                    }
                    else if (isPressed && keyCode == -7 )
                    {
                        setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );
                    }
                }
                else if ( ColorCodec.getSubScene() == ColorCodec.GAME_PAUSED )
                {
                    // Up and down move through the three pause entries: 0 resume, 1 help, 2 menu.
                    if ( isPressed && ( keyCode == Canvas.KEY_NUM2|| keyCode == -1 ) )
                    {
                        resources.listMenu.selectPrevious();
                    }
                    else if (isPressed && ( keyCode == Canvas.KEY_NUM8|| keyCode == -2 ) )
                    {
                        resources.listMenu.selectNext();
                    }
                    else if ( isPressed && ( keyCode== -6|| keyCode == Canvas.KEY_NUM5|| keyCode == -5  ) )
                    {
                        // Resuming removes the list and restores the play soft-key labels. It
                        // packs GAME_PLAY directly instead of calling enterSubScene, so the level
                        // is not restarted and the play layers stay as they were.
                        if ( resources.listMenu.getSelectedIndex() == 0 )
                        {
                            resources.leftSoftKey.setText( resources.strings[12] );
                            resources.rightSoftKey.setText( "" );
                            scene.remove( resources.listMenu );
                            ColorCodec.pack( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                        }
                        else if ( resources.listMenu.getSelectedIndex() == 1 )
                        {
                            enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PAUSE_HELP, 0 } );
                        }
                        else if ( resources.listMenu.getSelectedIndex() == 2 )
                        {
                            setScene( new int[] { ColorCodec.SCENE_MENU, 0, 0 } );
                        }
                    }
                    else if (isPressed && keyCode == -7 )
                    {
                        // -7 resumes play exactly as entry 0 does.
                        resources.leftSoftKey.setText( resources.strings[12] );
                        resources.rightSoftKey.setText( "" );
                        scene.remove( resources.listMenu );
                        ColorCodec.pack( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                    }
                }
                else if ( ColorCodec.getSubScene() == ColorCodec.GAME_PAUSE_HELP )
                {

                    // Leaving help removes its three widgets and re-enters the paused sub-scene,
                    // which builds a new pause list. -1 and -2 scroll the help text.
                    if ( isPressed && keyCode == -7 )
                    {
                        scene.remove( resources.scrollText );
                        scene.remove( resources.upArrow );
                        scene.remove( resources.downArrow );
                        enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PAUSED, 0 } );
                    }
                    else if (isPressed && keyCode == -1 )
                    {
                        resources.scrollText.scrollUp();
                    }
                    else if (isPressed && keyCode == -2 )
                    {
                        resources.scrollText.scrollDown();
                    }
                }
                break;
            }
        }
    }

    /**
     * The code is packed first, so ColorCodec's previous code is the screen being left. The
     * release switch at the end reads it after the new layers exist. Most cases clear the layer
     * list and rebuild it with the background first.
     */
    public void setScene( int[] sceneCode )
    {

        ColorCodec.pack( sceneCode );
        //Load different resources for every stage of the game
        switch ( sceneCode[0] )
        {
            case ColorCodec.SCENE_LOGO:
            {

            	// White background with a logo centred by halving with >>1. For example, a 100x50
            	// logo on 240x320 sits at (70,135). The 1500 ms timer is then counted down by
            	// update.
            	scene.clear();
                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                bg.setImage( null, 0xffffff );

                Image logoImage = null;
                try
                {
                    logoImage = Image.createImage( "/myLogo.png" );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                int logoHeight = logoImage.getHeight();
                int logoWidth = logoImage.getWidth();
                int x = ( UiResources.screenWidth - logoWidth ) >> 1;
                int y = ( UiResources.screenHeight - logoHeight ) >> 1;
                Panel logo = new Panel( x, y, logoWidth, logoHeight );
                logo.setImage( logoImage, -1 );
                //bind scene elements
                scene.add( bg );
                scene.add( logo );
                transitionTimer = 1500;
                break;
            }
            case ColorCodec.SCENE_MUSIC_PROMPT:
            {
                // Black background, prompt text a third of the way down, and the two soft keys
                // labelled from strings 0 and 1 in red with a yellow outline.
                scene.clear();

                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                bg.setImage( null, 0x0 );

                TextWidget intro = new TextWidget( 10, UiResources.screenHeight / 3, UiResources.screenWidth - 20, 30 );
                intro.setText( resources.strings[5] );
                intro.setColor( 0xffffff );
                intro.setAnchor( Graphics.HCENTER, Graphics.TOP );

                resources.leftSoftKey.setText( resources.strings[0] );
                resources.leftSoftKey.setColor( 0xff0000 );
                resources.leftSoftKey.setOutlineColor( 0xffff00 );
                resources.rightSoftKey.setText( resources.strings[1] );
                resources.rightSoftKey.setColor( 0xff0000 );
                resources.rightSoftKey.setOutlineColor( 0xffff00 );

                scene.add( bg );
                scene.add( intro );
                scene.add( resources.leftSoftKey );
                scene.add( resources.rightSoftKey );

                break;
            }
            case ColorCodec.SCENE_MENU:
            {
                // The level is switched to its menu state and added as a layer so its seesaw shows
                // on the menu. The soft keys keep whatever text they already had and only get
                // their colours reset.
                scene.clear(); //first clear seesaw scene.
                level.setState( LevelScene.STATE_MENU );
                resources.leftSoftKey.setColor( 0xff0000 );
                resources.leftSoftKey.setOutlineColor( 0xffff00 );
                resources.rightSoftKey.setColor( 0xff0000 );
                resources.rightSoftKey.setOutlineColor( 0xffff00 );

                Image title = null;
                Image[] titleImages = new Image[3];
                try
                {
                    title = Image.createImage( "/maintitle.png" );
                    for ( int i = 0; i < titleImages.length; i++ )
                    {
                        titleImages[i] = Image.createImage( "/mainBG" + i + ".png" );
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                bg.setImage( null, 0x315a86 );

                Panel[] images = new Panel[3];
                // The three backdrop images sit on the bottom edge, one centred, one at the left
                // and one at the right.
                images[0] = new Panel( ( UiResources.screenWidth - titleImages[0].getWidth() ) / 2,
                        UiResources.screenHeight - titleImages[0].getHeight(),
                        titleImages[0].getWidth(), titleImages[0].getHeight() );
                images[0].setImage( titleImages[0], -1 );
                images[1] = new Panel( 0,
                        UiResources.screenHeight - titleImages[1].getHeight(),
                        titleImages[1].getWidth(), titleImages[1].getHeight() );
                images[1].setImage( titleImages[1], -1 );
                images[2] = new Panel( UiResources.screenWidth - titleImages[2].getWidth(),
                        UiResources.screenHeight - titleImages[2].getHeight(),
                        titleImages[2].getWidth(), titleImages[2].getHeight() );
                images[2].setImage( titleImages[2], -1 );
                
                // The title is centred horizontally with its bottom on the one-third line, clamped
                // to the top. For example, on a 320-high screen a 60 px title gets y=46, while a
                // 120 px title would get -14, which is clamped to 0.
                int tX = ( UiResources.screenWidth - title.getWidth() ) >> 1;
                int tH = title.getHeight();
                int tY = ( UiResources.screenHeight / 3 ) - tH;
                if ( tY < 0 )
                {
                    tY = 0;
                }
                int tW = title.getWidth();
                Panel panTitle = new Panel( tX, tY, tW, tH );
                panTitle.setImage( title, -1 );

                scene.add( bg );
                scene.add( images[0]);
                scene.add( images[1]);
                scene.add( images[2]);
                scene.add( level );
                scene.add( panTitle );
                // Menu music starts on track 0. The release switch stops it when the menu is left.
                Settings.play( 0, true );

                break;
            }
            case ColorCodec.SCENE_RULES:
            {
                // Gradient background, right soft key labelled from strings 4, then the help
                // frame, two arrows and decorative edges.
                scene.clear();
                //Draw gradient background from starting color to the end;
                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                bg.setImageGradient( null, 0x0f3660, 0x5087c1, true );

                resources.rightSoftKey.setText( resources.strings[4] );

                Image bgImage = null;
                Image leftImage = null;
                Image rightImage = null;
                Image topLeftImage = null;
                Image bottomLeftImage = null;
                Image topImage = null;
                Image bottomImage = null;
                try
                {
                    bgImage = Image.createImage( "/helpBG.png" );
                    leftImage = Image.createImage( "/helpLB.png" );
                    rightImage = Image.createImage( "/helpRB.png" );
                    topLeftImage = Image.createImage( "/gameBGRes0.png" );
                    bottomLeftImage = Image.createImage( "/gameBGRes1.png" );
                    topImage = Image.createImage( "/helpUB.png" );
                    bottomImage = Image.createImage( "/helpDB.png" );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                // The text area starts 45 px in from the frame's left edge and 80 px below its
                // top, and is 80 px narrower and 170 px shorter than the frame. Characters per
                // line are (frame width - 80) / charWidth; for example, 200 and 12 give 10.
                resources.scrollText = new ScrollTextList( ( UiResources.screenWidth - bgImage.getWidth() ) / 2, UiResources.screenHeight / 6, bgImage.getWidth(), bgImage.getHeight() );
                resources.scrollText.setImage( bgImage, -1 );
                resources.scrollText.setTextArea( ( UiResources.screenWidth - bgImage.getWidth() + 90 ) / 2, UiResources.screenHeight / 6 + 80, bgImage.getWidth() - 80, bgImage.getHeight() - 170 );
                resources.scrollText.setLineMetrics( ( byte ) ( ( bgImage.getWidth() - 80 ) / UiResources.charWidth ), UiResources.rowHeight );
                resources.scrollText.setText( resources.strings[18] );
                resources.scrollText.setColor(0xff0000);
                resources.scrollText.setAnchor(Graphics.LEFT, Graphics.TOP);

                // Both arrows sit 60 px from the right edge, at one third and three quarters of
                // the screen height. Both are sized from the up image.
                resources.upArrow = new ImageLabel( UiResources.screenWidth - 60, UiResources.screenHeight / 3, topImage.getWidth(), topImage.getHeight() );
                resources.upArrow.setImage( topImage, -1 );
                resources.downArrow = new ImageLabel( UiResources.screenWidth - 60, UiResources.screenHeight * 3 / 4, topImage.getWidth(), topImage.getHeight() );
                resources.downArrow.setImage( bottomImage, -1 );

                Panel leftPanel = new Panel( 0, 0, leftImage.getWidth(), leftImage.getHeight() );
                leftPanel.setImage( leftImage, -1 );
                Panel rightPanel = new Panel( UiResources.screenWidth - rightImage.getWidth(), 0, rightImage.getWidth(), rightImage.getHeight() );
                rightPanel.setImage( rightImage, -1 );
                // The first corner panel is anchored at the bottom-left of the screen and the
                // second at the bottom-right.
                Panel topLeftPanel = new Panel( 0, UiResources.screenHeight - topLeftImage.getHeight(), topLeftImage.getWidth(), topLeftImage.getHeight() );
                topLeftPanel.setImage( topLeftImage, -1 );
                Panel bottomLeftPanel = new Panel( UiResources.screenWidth - bottomLeftImage.getWidth(), UiResources.screenHeight - bottomLeftImage.getHeight(), bottomLeftImage.getWidth(), bottomLeftImage.getHeight() );
                bottomLeftPanel.setImage( bottomLeftImage, -1 );

                scene.add( bg );
                scene.add( topLeftPanel );
                scene.add( bottomLeftPanel );
                scene.add( resources.scrollText );
                scene.add( leftPanel );
                scene.add( rightPanel );
                scene.add( resources.upArrow );
                scene.add( resources.downArrow );
                scene.add( resources.rightSoftKey );
                break;
            }
            case ColorCodec.SCENE_LEVEL_SELECT:
            {
                // Builds the level grid. The 20 cell images are drawn once here, so a change to
                // the peak level only appears after this screen is entered again.
                scene.clear();

                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                bg.setImage( null, 0x315a86 );

                Image[] chooseBGImages = new Image[9];
                Image[] cacheBoxImages= new Image[20];
                try
                {
                    for ( int i = 0; i < chooseBGImages.length; i++ )
                    {
                        chooseBGImages[i] = Image.createImage( "/chooseBGRes" + i + ".png" );
                    }
                    // Each cell is an off-screen image the size of chooseBGRes5, filled dark blue,
                    // then drawn with face 5 + i/5: cells 0-4 use 5, 5-9 use 6, 10-14 use 7 and
                    // 15-19 use 8. The level number i+1 is drawn top-centred.
                    for(int i=0;i<cacheBoxImages.length;i++){
                        cacheBoxImages[i]=Image.createImage(chooseBGImages[5].getWidth(),chooseBGImages[5].getHeight());
                        Graphics g=cacheBoxImages[i].getGraphics();
                        g.setColor(0x0e2b4b);
                        g.fillRect(0,0,chooseBGImages[5].getWidth(),chooseBGImages[5].getHeight());
                        g.drawImage(chooseBGImages[5 + (i / 5)],0,0,Graphics.TOP|Graphics.LEFT);
                        // locked levels get a lock overlay
                        if(i>level.getPeakLevel()-1){
                            g.drawImage(chooseBGImages[4],(cacheBoxImages[i].getWidth()-chooseBGImages[4].getWidth())/2,cacheBoxImages[i].getHeight()-chooseBGImages[4].getHeight(),Graphics.TOP|Graphics.LEFT);
                        }
                        g.setColor( 0xa10c0c );
                        g.drawString( ""+(i+1),chooseBGImages[5].getWidth()/2,0,Graphics.HCENTER|Graphics.TOP );
                    }
                }
                catch ( IOException e )
                {

                }
                // The grid is five cells wide and four tall, centred horizontally, with its top 10
                // px below the three-tenths line.
                resources.levelGrid = new GridImages( ( UiResources.screenWidth - chooseBGImages[5].getWidth() * 5 ) / 2, UiResources.screenHeight * 3 / 10 + 10, chooseBGImages[5].getWidth() * 5, chooseBGImages[5].getHeight() * 4 );
                resources.levelGrid.setImage( null, -1 );
                resources.levelGrid.setImages( cacheBoxImages, 0x0 );
                resources.levelGrid.setCellImages( chooseBGImages[3], null, true );
                resources.levelGrid.setSelected( true );
                resources.leftSoftKey.setText( resources.strings[2] );
                resources.rightSoftKey.setText( resources.strings[4] );

                // Dark panel from the three-tenths line down, header at the top, a strip ending at
                // the three-tenths line, and a footer on the bottom edge added over the grid.
                Panel[] images = new Panel[4];
                images[0] = new Panel( 0, UiResources.screenHeight * 3 / 10, UiResources.screenWidth, UiResources.screenHeight );
                images[0].setImage( null, 0x0e2b4b );
                images[1] = new Panel( 0, 0, chooseBGImages[0].getWidth(), chooseBGImages[0].getHeight() );
                images[1].setImage( chooseBGImages[0], -1 );
                images[2] = new Panel( 0, UiResources.screenHeight * 3 / 10 - chooseBGImages[1].getHeight(), chooseBGImages[1].getWidth(), chooseBGImages[1].getHeight() );
                images[2].setImage( chooseBGImages[1], -1 );
                images[3] = new Panel( 0, UiResources.screenHeight - chooseBGImages[2].getHeight(), chooseBGImages[2].getWidth(), chooseBGImages[2].getHeight() );
                images[3].setImage( chooseBGImages[2], -1 );
                scene.add( bg );
                scene.add( images[0]);
                scene.add( images[1]);
                scene.add( images[2]);
                scene.add( resources.levelGrid );
                scene.add( images[3]);
                scene.add( resources.leftSoftKey );
                scene.add( resources.rightSoftKey );
                break;
            }
            case ColorCodec.SCENE_STORY:
            {
                // Story screen: border image at the top right, ground on the bottom left, a
                // two-frame avatar near the top right, and a typewriter box on the bottom edge
                // showing text 17. update leaves this screen once the typewriter finishes.
                scene.clear();
                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                bg.setImage( null, 0x315a86 );
                Image[] storyBGImages = new Image[4];
                Image storyBounderyImage = null;
                Panel[] storyImage = new Panel[2];
                try
                {
                    for ( int i = 0; i < storyBGImages.length; i++ )
                    {
                        storyBGImages[i] = Image.createImage( "/storyBGRes" + i + ".png" );
                    }
                    storyBounderyImage = Image.createImage( "/gameBGRes10.png" );
                }
                catch ( IOException e )
                {
                }
                storyImage[0] = new Panel( UiResources.screenWidth - storyBounderyImage.getWidth(), 0, storyBounderyImage.getWidth(), storyBounderyImage.getHeight() );
                storyImage[0].setImage( storyBounderyImage, -1 );
                storyImage[1] = new Panel( 0, UiResources.screenHeight - storyBGImages[0].getHeight(), storyBGImages[0].getWidth(), storyBGImages[0].getHeight() );
                storyImage[1].setImage( storyBGImages[0], -1 );

                SpriteAnimation avatar = new SpriteAnimation( UiResources.screenWidth * 4 / 5, UiResources.screenHeight / 5, storyBGImages[1].getWidth(), storyBGImages[1].getHeight() );
                avatar.setImage( null, -1 );
                avatar.setFramesWithOffsets( new Image[] { storyBGImages[1], storyBGImages[2] }, new byte[][] { { 0, 0 }, { 0, 0 } }, 300, true );
                avatar.setRunning( true );

                resources.story = new TypewriterText( ( UiResources.screenWidth - storyBGImages[3].getWidth() ) / 2, UiResources.screenHeight - storyBGImages[3].getHeight(), storyBGImages[3].getWidth(), storyBGImages[3].getHeight() );
                resources.story.setImage( storyBGImages[3], -1 );
                resources.story.setColor( 0x0 );
                // The text is inset 15 px left and right and 20 px top and bottom inside the box
                // image.
                resources.story.setTextArea( ( UiResources.screenWidth - storyBGImages[3].getWidth() ) / 2 + 15, UiResources.screenHeight - storyBGImages[3].getHeight() + 20, storyBGImages[3].getWidth() - 30, storyBGImages[3].getHeight() - 40 );
                resources.story.setSpacing( ( byte ) 10, ( byte ) 20 );
                resources.story.setCharDelay( ( byte ) 1 );
                resources.story.setText( resources.strings[17] );
                resources.rightSoftKey.setText( resources.strings[9] );

                scene.add( bg );
                scene.add( storyImage[0] );
                scene.add( storyImage[1]);
                scene.add( avatar );
                scene.add( resources.story );
                scene.add( resources.rightSoftKey );
                break;
            }
            case ColorCodec.SCENE_GAME:
            {
                scene.clear();
                // Play state is set before the first play sub-scene builds the level's layers.
                level.setState( LevelScene.STATE_PLAY );
                // enterSubScene packs the code itself, so the scene left stays the previous one.
                ColorCodec.restorePrevious();
                //By default scene sub code is just the first option,in this case set up of new level.
                enterSubScene( new int[] { ColorCodec.SCENE_GAME, ColorCodec.GAME_PLAY, 0 } );
                break;
            }
        }

        //Release resources of the previous scene
        switch ( ColorCodec.unpackPrevious()[0] )
        {
            // Leaving the menu stops track 0. Each other case drops the widgets that only its
            // screen used, and leaving the game zeroes the move speed so the seesaw does not carry
            // old input into the next visit.
            case ColorCodec.SCENE_MENU:
            {
                Settings.stop( 0 );
                break;
            }
            case ColorCodec.SCENE_RULES:
            {
                resources.scrollText = null;
                resources.upArrow = null;
                resources.downArrow = null;
                break;
            }
            case ColorCodec.TWELVE:
            {
                resources.secondCursor = null;
                break;
            }
            case ColorCodec.SCENE_LEVEL_SELECT:
            {
                resources.levelGrid = null;
                break;
            }
            case ColorCodec.SCENE_STORY:
            {
                resources.story = null;
                break;
            }
            case ColorCodec.SCENE_GAME:
            {
                level.setMoveSpeed(0);
                break;
            }
        }
    }

    /**
     * Only SCENE_GAME codes are accepted; any other code returns before anything is packed.
     * GAME_PLAY and GAME_CONFIRM clear the layer list, while the other sub-scenes add overlays on
     * top of the existing play layers. Afterwards, leaving the play sub-scene stops movement and
     * the play music.
     */
    public void enterSubScene( int[] sceneCode )
    {
        switch ( sceneCode[0] )
        {
            case ColorCodec.SCENE_GAME:
            {
                break;
            }
            default:
            {
                return;
            }
        }
        ColorCodec.pack( sceneCode );
        switch ( sceneCode[1] )
        {
            case ColorCodec.GAME_PLAY:
            {
                scene.clear();
                // Restarting with the current number covers first entry, retry and the next level,
                // since advanceLevel has already changed the number.
                level.startLevel( level.getLevelNumber() );
                Panel bg = new Panel( 0, 0, UiResources.screenWidth,
                        UiResources.screenHeight );
                Panel[] partion = new Panel[4];
                TextWidget[] gameScoreBoardItems = new TextWidget[2];
                Image[] gameImages = new Image[7];
                Image[] mushroomImages = new Image[3];
                Image groundImage = null;
                try
                {
                    for ( int i = 0; i < gameImages.length; i++ )
                    {
                        gameImages[i] = Image.createImage( "/gameBGRes" + i + ".png" );
                    }
                    for ( int i = 0; i < mushroomImages.length; i++ )
                    {
                        mushroomImages[i] = Image.createImage( "/gameMSRes" + i + ".png" );
                    }
                    // Levels come in groups of five: group = (n-1)/5. Group 0 uses ground 8,
                    // groups 1 and 2 use ground 9, and later groups use ground 10. For example,
                    // level 7 is group 1.
                    if ( ( (level.getLevelNumber()-1) / 5 ) == 0 )
                    {
                        groundImage = Image.createImage( "/gameBGRes8.png" );
                    }
                    else if ( (( level.getLevelNumber() -1) / 5 ) == 1 || ( ( level.getLevelNumber()-1 ) / 5 ) == 2 )
                    {
                        groundImage = Image.createImage( "/gameBGRes9.png" );
                    }
                    else
                    {
                        groundImage = Image.createImage( "/gameBGRes10.png" );
                    }
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }

                // The bottom strip is screenHeight/16 tall; on 320 px it is 20 px at y=300. The
                // two end panels rest on top of it at the left and right edges.
                partion[0] = new Panel( 0, UiResources.screenHeight - UiResources.screenHeight / 16, UiResources.screenWidth, UiResources.screenHeight / 16 );
                partion[0].setImage( null, 0x000000 );
                partion[1] = new Panel( 0, UiResources.screenHeight - UiResources.screenHeight / 16 - gameImages[0].getHeight(), gameImages[0].getWidth(), gameImages[0].getHeight() );
                partion[1].setImage( gameImages[0], -1 );
                partion[2] = new Panel( UiResources.screenWidth - gameImages[1].getWidth(), UiResources.screenHeight - UiResources.screenHeight / 16 - gameImages[1].getHeight(),
                        gameImages[1].getWidth(), gameImages[1].getHeight() );
                partion[2].setImage( gameImages[1], -1 );

                // Each group gets its own background colour and ground position. Group 0 is at x
                // 0, y h/5; group 1 one ground width in, y h/6; group 2 two widths in, y h/7;
                // later groups are right-aligned at the top. On 320 px those y values are 64, 53
                // and 45.
                if ( ( (level.getLevelNumber()-1) / 5 ) == 0 )
                {
                    bg.setImage( null, 0x315a86 );
                    partion[3] = new Panel( 0, UiResources.screenHeight / 5,
                            groundImage.getWidth(), groundImage.getHeight() );
                }
                else if ( ( (level.getLevelNumber()-1) / 5 ) == 1 )
                {
                    bg.setImage( null, 0x5a3270 );
                    partion[3] = new Panel( groundImage.getWidth(), UiResources.screenHeight / 6,
                            groundImage.getWidth(), groundImage.getHeight() );
                }
                else if ( ( (level.getLevelNumber()-1) / 5 ) == 2 )
                {
                    bg.setImage( null, 0x75074c );
                    partion[3] = new Panel( groundImage.getWidth() * 2, UiResources.screenHeight / 7,
                            groundImage.getWidth(), groundImage.getHeight() );
                }
                else
                {
                    bg.setImage( null, 0x7e0202 );
                    partion[3] = new Panel( UiResources.screenWidth - groundImage.getWidth(), 0,
                            groundImage.getWidth(), groundImage.getHeight() );
                }
                partion[3].setImage( groundImage, -1 );

                // Two score boards sit at the top corners. The right one shows the level as text
                // such as LEVEL:3.
                gameScoreBoardItems[0] = new TextWidget(
                        0, 0, gameImages[6].getWidth(), gameImages[6].getHeight() );
                gameScoreBoardItems[0].setImage( gameImages[6], -1 );
                gameScoreBoardItems[1] = new TextWidget(
                        UiResources.screenWidth - gameImages[6].getWidth(), 0, gameImages[6].getWidth(), gameImages[6].getHeight() );
                gameScoreBoardItems[1].setImage( gameImages[6], -1 );
                gameScoreBoardItems[1].setColor( 0xffffff );
                gameScoreBoardItems[1].setAnchor( Graphics.HCENTER, Graphics.VCENTER );
                gameScoreBoardItems[1].setText( "LEVEL:" + ( level.getLevelNumber() ) );

                SpriteAnimation mainsprite = new SpriteAnimation(
                        51, 81, gameImages[3].getWidth(), gameImages[3].getHeight() );
                mainsprite.setImage( gameImages[3], -1 );
                mainsprite.setFramesWithOffsets( new Image[] { gameImages[4], gameImages[5] }, new byte[][] {}, 400, true );
                // The mushroom starts at the level origin using the same formula update uses each
                // frame. Its frames are empty, two images, empty, and it stays stopped until a
                // fire key starts it.
                resources.animation = new SpriteAnimation(
                		level.getOriginX()-mushroomImages[0].getWidth()/2,level.getOriginY()-mushroomImages[0].getHeight(),
                		mushroomImages[0].getWidth(),mushroomImages[0].getHeight());
                resources.animation.setImage( mushroomImages[0], -1 );
                resources.animation.setFramesWithOffsets( new Image[] { null, mushroomImages[1], mushroomImages[2], null }, new byte[][] {}, 500, false );
                resources.animation.setRunning( false );

                resources.leftSoftKey.setText( resources.strings[12] );
                resources.rightSoftKey.setText( "" );
                // Marks the level ready so the first fire key is accepted.
                level.setReady( true );
                // The level layer goes over the ground and sprite and under the mushroom and the
                // bottom strip.
                scene.add( bg );
                scene.add( partion[3]);
                scene.add( partion[1]);
                scene.add( partion[2]);
                scene.add( gameScoreBoardItems[0] );
                scene.add( gameScoreBoardItems[1] );
                scene.add( mainsprite );
                scene.add( level );
                scene.add( resources.animation );
                scene.add( partion[0]);
                scene.add( resources.leftSoftKey );
                scene.add( resources.rightSoftKey );

                // Track 5 plays while in play; the clean-up at the end of this method stops it
                // when play is left.
                Settings.play( 5, true );

                break;
            }
            // Success overlay with soft keys from strings 6 and 8. The peak is set to the current
            // level plus 1 and saved at once; for example, clearing level 4 stores 5. Track 1
            // plays.
            case ColorCodec.GAME_SUCCEEDED:
            {
                Image dialogImage = null;
                Image[] dialogFrameImages = new Image[3];
                try
                {
                    dialogImage = Image.createImage( "/succeedBG.png" );
                    for ( int i = 0; i < dialogFrameImages.length; i++ )
                    {
                        dialogFrameImages[i] = Image.createImage( "/succeed" + i + ".png" );
                    }
                }
                catch ( IOException e )
                {

                }

                resources.leftSoftKey.setText( resources.strings[6] );
                resources.rightSoftKey.setText( resources.strings[8] );

                SpriteAnimation showAvatar = new SpriteAnimation(
                        ( UiResources.screenWidth - dialogImage.getWidth() ) / 2, UiResources.screenHeight / 3,
                        dialogImage.getWidth(), dialogImage.getHeight() );
                showAvatar.setImage( dialogImage, -1 );
                showAvatar.setFramesWithOffsets( dialogFrameImages, new byte[][] {}, 400, true );
                scene.add( showAvatar );
                level.setPeakLevel( level.getLevelNumber()+1 );
                saveProgress();
                Settings.play( 1, false );
                break;
            }
            case ColorCodec.GAME_FAILED:
            {
                Image dialogImage = null;
                Image[] dialogFrameImages = new Image[4];
                try
                {
                    dialogImage = Image.createImage( "/failedBG.png" );
                    for ( int i = 0; i < dialogFrameImages.length; i++ )
                    {
                        dialogFrameImages[i] = Image.createImage( "/failed" + i + ".png" );
                    }
                }
                catch ( IOException e )
                {

                }
                resources.leftSoftKey.setText( resources.strings[7] );
                resources.rightSoftKey.setText( resources.strings[8] );

                SpriteAnimation showAvatar = new SpriteAnimation(
                        ( UiResources.screenWidth - dialogImage.getWidth() ) / 2, UiResources.screenHeight / 3,
                        dialogImage.getWidth(), dialogImage.getHeight() );
                showAvatar.setImage( dialogImage, -1 );
                // The four failure frames play in the order 0,1,2,1,2,3, 300 ms each, with track 2
                // behind them.
                showAvatar.setFramesWithOffsets( new Image[] { dialogFrameImages[0], dialogFrameImages[1], dialogFrameImages[2], dialogFrameImages[1], dialogFrameImages[2], dialogFrameImages[3] }, new byte[][] {}, 300, true );
                scene.add( showAvatar );
                Settings.play( 2, false );
                break;
            }
            case ColorCodec.GAME_TIMER:
            {
                Image[] gameCacheImages = new Image[6];
                try
                {
                    for ( int i = 0; i < gameCacheImages.length; i++ )
                    {
                        gameCacheImages[i] = Image.createImage( "/timerFG" + i + ".png" );
                    }
                }
                catch ( IOException e )
                {
                }
                // The six-frame countdown bar sits centred with its bottom at a quarter of the
                // screen height, and starts full at LevelScene.timeLimit. update declares success
                // when it reaches 0.
                resources.progressBar = new PausableProgressBar(
                        ( UiResources.screenWidth - gameCacheImages[0].getWidth() ) / 2, UiResources.screenHeight / 4 - gameCacheImages[0].getHeight(),
                        gameCacheImages[0].getWidth(), gameCacheImages[0].getHeight() );
                resources.progressBar.setImage( null, -1 );
                resources.progressBar.setFrames( gameCacheImages, false, (byte) 0 );
                resources.progressBar.setMax( LevelScene.timeLimit );
                resources.progressBar.setValue( LevelScene.timeLimit );
                scene.add( resources.progressBar );
                break;
            }
            case ColorCodec.GAME_PAUSED:
            {
                Image[] cacheImages = new Image[2];
                try
                {
                    cacheImages[0] = Image.createImage( "/mainMneuRes0.png" );
                    cacheImages[1] = Image.createImage( "/mainMneuRes1.png" );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                // The pause list is three item images tall and centred. Its entries come from
                // strings 13, 14 and 16 in the order handleKey expects.
                resources.listMenu = new ListMenu(
                        ( UiResources.screenWidth - cacheImages[0].getWidth() ) / 2, ( UiResources.screenHeight - cacheImages[0].getHeight() * 3 ) / 2, cacheImages[0].getWidth(), cacheImages[0].getHeight() * 3 );
                resources.listMenu.setImage( null, -1 );
                resources.listMenu.setStyle( (byte) 3, 0x808080, 0xff0000, cacheImages[1], cacheImages[0], false );
                resources.listMenu.setBounds(
                        ( UiResources.screenWidth - cacheImages[0].getWidth() ) / 2, ( UiResources.screenHeight - cacheImages[0].getHeight() * 3 ) / 2,
                        cacheImages[0].getWidth(), cacheImages[0].getHeight() * 3, 1 );
                resources.listMenu.setItems( new String[] { resources.strings[13], resources.strings[14], resources.strings[16] } );

                resources.leftSoftKey.setText( resources.strings[2] );
                resources.rightSoftKey.setText( resources.strings[4] );

                scene.add( resources.listMenu );
                break;
            }
            case ColorCodec.GAME_PAUSE_HELP:
            {
                // Help swaps the pause list for the same scroll text and arrows the rules screen
                // builds. It is placed at an eighth of the height, and the left soft key is
                // blanked.
                scene.remove( resources.listMenu );
                resources.rightSoftKey.setText( resources.strings[4] );
                resources.leftSoftKey.setText( "" );

                Image aBGImage = null;
                Image aTopImage = null;
                Image aBottomImage = null;
                try
                {
                    aBGImage = Image.createImage( "/helpBG.png" );
                    aTopImage = Image.createImage( "/helpUB.png" );
                    aBottomImage = Image.createImage( "/helpDB.png" );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                resources.scrollText = new ScrollTextList( ( UiResources.screenWidth - aBGImage.getWidth() ) / 2, UiResources.screenHeight / 8, aBGImage.getWidth(), aBGImage.getHeight() );
                resources.scrollText.setImage( aBGImage, -1 );
                resources.scrollText.setTextArea( ( UiResources.screenWidth - aBGImage.getWidth() + 90 ) / 2, UiResources.screenHeight / 8 + 80, aBGImage.getWidth() - 80, aBGImage.getHeight() - 170 );
                resources.scrollText.setLineMetrics( ( byte ) ( ( aBGImage.getWidth() - 80 ) / UiResources.charWidth ), UiResources.rowHeight );
                resources.scrollText.setText( resources.strings[18] );
                resources.scrollText.setColor(0xff0000);
                resources.scrollText.setAnchor(Graphics.LEFT, Graphics.TOP);

                resources.upArrow = new ImageLabel( UiResources.screenWidth - 60, UiResources.screenHeight / 3, aTopImage.getWidth(), aTopImage.getHeight() );
                resources.upArrow.setImage( aTopImage, -1 );
                resources.downArrow = new ImageLabel( UiResources.screenWidth - 60, UiResources.screenHeight * 3 / 4, aTopImage.getWidth(), aTopImage.getHeight() );
                resources.downArrow.setImage( aBottomImage, -1 );

                scene.add( resources.scrollText );
                scene.add( resources.upArrow );
                scene.add( resources.downArrow );
                break;
            }
            case ColorCodec.GAME_CONFIRM:
            {
                // Clears every layer and shows a wrapped text box from string 11 with soft keys
                // from strings 0 and 1.
                scene.clear();
                Image cacheImage = null;
                try
                {
                    cacheImage = Image.createImage( "/pop_bg.png" );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                resources.textBox = new WrappedText( ( UiResources.screenWidth - cacheImage.getWidth() ) / 2, UiResources.screenHeight / 4, cacheImage.getWidth(), cacheImage.getHeight() );
                resources.textBox.setImage( cacheImage, -1 );
                resources.textBox.setColor( 0xf0000f );
                resources.textBox.setAnchor( Graphics.HCENTER, Graphics.VCENTER );
                resources.textBox.setLineMetrics( (byte) 10, (byte) 20 );
                resources.textBox.setText( resources.strings[11] );
                resources.leftSoftKey.setText( resources.strings[0] );
                resources.rightSoftKey.setText( resources.strings[1] );
                scene.add( resources.leftSoftKey );
                scene.add( resources.rightSoftKey );
                scene.add( resources.textBox );
                break;
            }
            default:
                break;

        }

        // After packing, the previous code is the sub-scene that was current before this call.
        // Leaving GAME_PLAY stops the seesaw's motion and track 5, for example when pausing or
        // failing.
        switch ( ColorCodec.unpackPrevious()[0] )
        {
            case ColorCodec.SCENE_GAME:
            {
                switch ( ColorCodec.unpackPrevious()[1] )
                {
                    case ColorCodec.GAME_PLAY:
                    {
                        level.setMoveSpeed(0);
                        Settings.stop( 5 );
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Opens the "SeesawGame" store, creating it if needed. An empty store is seeded with one
     * two-byte record: a 0 flag and the level's current peak. Byte 1 of record 1 then becomes the
     * peak level. If opening or seeding throws, the method returns and the peak stays as it was.
     */
    public void loadProgress()
    {
        RecordStore progress = null;
        byte[] data = new byte[2];
        try
        {
            try
            {
                progress = RecordStore.openRecordStore( "SeesawGame", true );
                if ( progress.getNumRecords() == 0 )
                {
                    for ( int i = 0; i < data.length; i++ )
                    {
                        data[i] = 0;
                    }
                    data[0] = 0;
                    // Seeding with the current peak means the read below returns that same value
                    // on a first run.
                    data[1] = (byte) ( level.getPeakLevel() );
                    progress.addRecord( data, 0, data.length );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                return;
            }

            // The record store numbers the first record added as 1, which is the record seeded
            // above or by saveProgress.
            data = progress.getRecord( 1 );
            if ( data[0] > 0 )
            {
                progressLoaded = true;
            }
            else
            {
                progressLoaded = true;
            }
            level.setPeakLevel( data[1] );
            // The store is closed only after the values have been copied out.
            progress.closeRecordStore();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Writes the flag as byte 0 (1 or 0) and the peak as byte 1; for example, a set flag with peak
     * 5 gives {1,5}. An empty store gets a new record; otherwise record 1 is overwritten, so only
     * one record is ever used. Errors are printed or dropped, and the game carries on with its
     * in-memory values.
     */
    public void saveProgress()
    {
        RecordStore progress = null;
        byte[] data = new byte[2];
        try
        {
            for ( int i = 0; i < data.length; i++ )
            {
                data[i] = 0;
            }
            data[0] = (byte) ( progressLoaded ? 1 : 0 );
            data[1] = (byte) ( level.getPeakLevel() );
            try
            {
                progress = RecordStore.openRecordStore( "SeesawGame", true );
                if ( progress.getNumRecords() == 0 )
                {
                    progress.addRecord( data, 0, data.length );
                }
                else
                {
                    progress.setRecord( 1, data, 0, data.length );
                }
                progress.closeRecordStore();
            }
            catch ( Exception e )
            {
                e.printStackTrace();

            }


        }
        catch ( Exception e )
        {

        }
    }

}
