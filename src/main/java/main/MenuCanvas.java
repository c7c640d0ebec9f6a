/*
 * Draws a full-screen start menu or a shop screen, handles menu and shop navigation keys, starts
 * or resumes the game screen, and records the text of incoming wireless messages. The constructor
 * builds the shop sprites, loads a looping MIDI player and schedules a RefreshTask every 100 ms.
 * keyPressed maps raw key codes through KeyMapper and calls moveUp, moveDown or confirm, then
 * requests a repaint. The flags shopOpen and menuVisible pick which screen paint draws and what
 * confirm does. paint sets itemCount for the current shop tab, and the shop navigation methods
 * read it, so a repaint must follow each tab change before items are moved.
 */
package main;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Implementing MessageListener lets a MessageConnection call notifyIncomingMessage, which stores
 * the text that paint can show.
 */
public final class MenuCanvas extends Canvas implements MessageListener{
    private Timer timer;
    private TimerTask timerTask;
    /**
     * When false, confirm takes the shop branch instead of the menu switch, and the small-screen
     * image branch of paint shows statusMessage instead of the menu rows.
     */
    boolean menuVisible = true;

    //4 muc: van moi, choi tiep, mua 3 mang, thoat
    private int selectedItem = 0;//ban dau se la newGame duoc chon
    /**
     * Zero selects englishMenu and any other value selects vietnameseMenu, so the starting value 1
     * shows the Vietnamese labels.
     */
    private int language = 1;
    /**
     * Index of the first menu row drawn; paint shows at most five rows starting here, and
     * moveUp/moveDown shift it to keep selectedItem inside that window.
     */
    private int scrollOffset = 0;
    /**
     * The five menu images are loaded on first paint of the wide-screen branch; a failed load
     * leaves the field null and is retried on the next paint.
     */
    private Image backgroundImage = null;
    private Image newGameImage = null;
    private Image continuesImage = null;
    private Image threeLifeImage = null;
    private Image exitImage = null;

    /**
     * Index 2 of each array is overwritten in place by the sound label in the last paint branch,
     * so the label stays changed in this array afterwards.
     */
    private String[] vietnameseMenu =
        {"VÁN MỚI", "CHƠI TIẾP", "MUA 3 MẠNG", "THOÁT"};
    private String[] englishMenu =
        {"NEW GAME", "CONTINUES", "BUY 3 LIFE", "EXIT"};

    /**
     * largeFont is used only for its height to space and center rows, while smallFont is the font
     * actually set for drawString.
     */
    private Font largeFont =
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                     Font.SIZE_LARGE);
    private Font smallFont =
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                     Font.SIZE_SMALL);

    /**
     * Points at one of the two language arrays and is reassigned on each menu paint; moveUp and
     * moveDown read its length, so a menu paint must have run before the first navigation key.
     */
    private String[] menuItems;
    int bonusLives = 0;
    int bonusTime = 0;
    private DaoGiauVang midlet;
    /**
     * Holds the payload or error text from notifyIncomingMessage for display when menuVisible is
     * false.
     */
    private String statusMessage = "no Message";

    //==SHOP
    private Sprite itemSprite;
    /**
     * Arrow sprites cut from the shared sheet with 30x24 frames; the left one is mirrored so both
     * point outward.
     */
    private Sprite leftButton, rightButton;
    private GameAssets spriteLoader;
    /**
     * Grows by 100 on each shop paint and is reset after reaching 400, giving a four-paint cycle
     * for the arrow animation.
     */
    private int slideX; //offet btn
    boolean musicOn;
    
    /**
     * Set by confirm on menu item 2 and cleared by the close key; paint, navigation and confirm
     * all branch on it first.
     */
    boolean shopOpen; // hien thi shop
    private int shopTab; //0 =an no,1=cong phu,2=mua do,3=han che bom
    /**
     * Row index within the current tab; tab changes reset it to 0 and navigation wraps it within
     * 0..itemCount-1.
     */
    private int shopItem; // lua chon trong tab (0-3)
    /**
     * Written by paint for the tab being drawn (4, 4, 3 or 2 rows) and read by the shop branch of
     * moveUp and moveDown.
     */
    private int itemCount;//so mat hang trong moi tab
    /**
     * Scratch buffer refilled for each row by TextRenderer.encode in the last paint branch; its
     * length equals the row string's length.
     */
    private byte[] charBuffer;
    /**
     * Row style chosen per row in paint: 10 or 1 in the bitmap-text branch, where it is passed to
     * TextRenderer.drawBytes.
     */
    private int textStyle;


    /**
     * Descriptions drawn in the 200x40 box at (25, 260) under the highlighted shop row; which one
     * depends on shopTab and shopItem together.
     */
    private String descLife = "Thêm 3 mạng cho tất cả các màn chơi";
    private String descTime = "Thêm 30s trong thử thách cá mập";
    private String descBread = "Thêm 10 bánh bích quy";
    private String descFish = "Thêm 5 cá hộp";
    private String descFill = "Nạp đầy bình khí";
    private String descProtect = "Bảo vệ chống lại các loại cá";
    private String descSlow = "Làm chậm tốc độ của các loại cá";
    private String descView = "Bật chức năng view";
    private String descBag = "Cộng thêm đá trong túi";


    /**
     * Stays null if loading fails in the constructor, so callers check it before stopping it.
     */
    Player midiPlayer;


    public MenuCanvas() {}

    /**
     * Constructor
     */
    public MenuCanvas(DaoGiauVang _midlet) {
        // Full-screen mode is set before any layout, so getWidth and getHeight in paint report the
        // whole display.
        setFullScreenMode(true);
        this.midlet= _midlet;//lấy giá trị từ _midlet để đưa vào midlet

        spriteLoader = new GameAssets();//khoi tao
        // One sprite is reused for every shop row by changing its frame and position before each
        // paint call.
        itemSprite = spriteLoader.createItemSprite();//lay tu object spriteLoader da khoitao
        
        leftButton = new Sprite(spriteLoader.getSpriteSheet(), 30, 24);
        leftButton.setTransform(Sprite.TRANS_MIRROR);
        // Centers the left arrow horizontally on x = 38 with its bottom edge at y = 48.
        leftButton.setPosition(38 - leftButton.getWidth() / 2,
                                                      48 - leftButton.getHeight());

        rightButton = new Sprite(spriteLoader.getSpriteSheet(), 30, 24);
        rightButton.setTransform(Sprite.TRANS_NONE);
        // Uses leftButton's width, which equals rightButton's since both come from the same 30x24
        // frame size; this centers the right arrow on x = 200.
        rightButton.setPosition(200 - leftButton.getWidth() / 2,
                                                      48 - leftButton.getHeight());

        // Any failure while creating the player is swallowed, leaving midiPlayer null and the menu
        // silent.
        try {
            this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/menumidi.mid"), "audio/midi");
            // A loop count of -1 makes the MIDI loop without end once started; stop keeps it idle
            // until something starts it.
            midiPlayer.setLoopCount( -1 );
            midiPlayer.stop();
        } catch (Exception me) {
        }

        //Khoi tao Timer
        timer = new java.util.Timer();
        timerTask = new RefreshTask(this);
        // Runs the task at once and then every 100 ms until the timer is cancelled.
        timer.schedule(timerTask, 0, 100);


    }

    /**
     * Applies the effect of the shop row selected by shopTab and shopItem to counters and flags on
     * the midlet. Row 0 of every tab adds 3 lives, and the other indices match the rows paint
     * draws for the same tab. An index with no matching branch changes nothing.
     */
    public void buyItem() {
    	if (shopTab == 0) {//an no
            if (shopItem == 0) {//3 mang
                midlet.lives += 3;
            } else if (shopItem == 1) {//30 giây
                // The same 30000 increment is used by the 30-second row here and in tab 3.
                midlet.pendingBonus += 30000;
            } else if (shopItem == 2) {//10 banh
                midlet.bread+=10;
            } else if (shopItem == 3) {//5 ca hop
                midlet.fish+=5;
            }
        } else if (shopTab == 1) {//cong phu
            if (shopItem == 0) {//3 mang
                midlet.lives += 3;
            } else if (shopItem == 1) {//nap binh khi
                midlet.bonusOxygen = 30;
            } else if (shopItem == 2) {//ao giap
                midlet.invincibleBought = true;
            } else if (shopItem == 3) {//lam cham
                midlet.slowBought = true;
            }
        } else if (shopTab == 2) {//mua do
            if (shopItem == 0) {//3 mang
                midlet.lives += 3;
            } else if (shopItem == 1) {//hieu ung view
                midlet.viewUnlocked = true;
            } else if (shopItem == 2) {//them da trong tui
                midlet.pendingGold +=5;
            }

        } else if (shopTab == 3) {//han che boss
            if (shopItem == 0) {//3 mang
                midlet.lives += 3;
            } else if (shopItem == 1) {//30 giay
                midlet.pendingBonus += 30000;
            }

        }
    }

    /**
     * Chooses one of four screens: the shop when shopOpen, an image menu when the width exceeds
     * 200, a plain text menu when total memory is under 1000000 bytes, and otherwise a background
     * image with bitmap-font rows. Each menu branch re-selects menuItems from language before
     * drawing.
     */
    protected void paint(Graphics g)
    {
        if (shopOpen) {
	        try {
	            if (shopOpen) {
	                // The shop background is loaded again on every paint; a load failure jumps to
	                // the catch, which ends the paint with nothing more drawn.
	                g.drawImage(Image.createImage("/nencuahang.png"), 0, 0, Graphics.LEFT | Graphics.TOP);

	                slideX += 100;
	                // Trace: slideX runs 100 and 200 here, drawing the arrows 2 px further apart
	                // at x 36 and 202; then 300 and 400 in the next branch, back at 38 and 200,
	                // and 400 resets it to 0.
	                if (slideX <= 200) {
	                    leftButton.setPosition(36 - leftButton.getWidth() / 2,
                            48 - leftButton.getHeight());
        			rightButton.setPosition(202 - leftButton.getWidth() / 2,
                             			48 - leftButton.getHeight());
	                } else if (slideX < 500) {
	                	leftButton.setPosition(38 - leftButton.getWidth() / 2,
	                        48 - leftButton.getHeight());
        			rightButton.setPosition(200 - leftButton.getWidth() / 2,
                             			48 - leftButton.getHeight());
	                	if (slideX >= 400) {
	                		slideX = 0;
                    	}
                     }
		             leftButton.paint(g);
			         rightButton.paint(g);

	                // Each tab draws its rows at x = 25 and y = 105 + 30 * row, with the name at
	                // screen center and the price at x = 200; the row count written to itemCount
	                // must match the rows drawn so navigation cannot land on an empty slot.
	                if (shopTab == 0) {
	                //chọn danh mục
	          	        	itemCount = 4;
	                        itemSprite.setFrame(0);
	                        itemSprite.setPosition(25, 105);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "3 mạng", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));

	                        itemSprite.setFrame(1);
	                        itemSprite.setPosition(25,135);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "30 giây", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));

	                        itemSprite.setFrame(7);
	                        itemSprite.setPosition(25, 165);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "10 bánh", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));

	                        itemSprite.setFrame(8);
	                        itemSprite.setPosition(25, 195);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "5 hộp", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));

	                        g.setColor(0xFF0000);//do
	                        // The red frame follows the selected row: shopItem 2 gives y = 105 +
	                        // 60 - 3 = 162, wrapping the sprite drawn at y = 165.
	                        g.drawRoundRect(22, 105 + (shopItem*30) - 3, 29, 29, 5, 5);
	                        if (shopItem == 0) {
	                            TextRenderer.drawTextBox(g, descLife, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 1) {
	                        	TextRenderer.drawTextBox(g, descTime, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 2) {
	                        	TextRenderer.drawTextBox(g, descBread, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 3) {
	                        	TextRenderer.drawTextBox(g, descFish, (byte) 0, 25, 260, 200, 40);
	                        }

	               } else if (shopTab == 1) {
	                        //cong phu
	                        itemCount = 4;
	                        itemSprite.setFrame(0);
	                        itemSprite.setPosition(25, 105);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "3 mạng", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));

	                        itemSprite.setFrame(4);
	                        itemSprite.setPosition(25, 135);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "1 dưỡng khí", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        
	                        itemSprite.setFrame(5);
	                        itemSprite.setPosition(25,165);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "1 áo giáp", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15)));

	                        itemSprite.setFrame(6);
	                        itemSprite.setPosition(25,195);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "1 làm chậm", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15)));	                        

	                        g.setColor(0xFF0000);//do
	                        g.drawRoundRect(22, 105 + (shopItem*30) - 3, 29, 29, 5, 5);
	                        if (shopItem == 0) {
	                            TextRenderer.drawTextBox(g, descLife, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 1) {
	                        	TextRenderer.drawTextBox(g, descFill, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 2) {
	                        	TextRenderer.drawTextBox(g, descProtect, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 3) {
	                        	TextRenderer.drawTextBox(g, descSlow, (byte) 0, 25, 260, 200, 40);
	                        }

	                } else if (shopTab == 2) {
	                        //mua do
	                        itemCount = 3;
	                        itemSprite.setFrame(0);
	                        itemSprite.setPosition(25, 105);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "3 mạng", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));



	                        itemSprite.setFrame(2);
	                        itemSprite.setPosition(25, 135);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "1 ống nhòm", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15)));

	                        itemSprite.setFrame(3);
	                        itemSprite.setPosition(25,165);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "10 đá", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15)));

	                        g.setColor(0xFF0000);//do
	                        g.drawRoundRect(22, 105 + (shopItem*30) - 3, 29, 29, 5, 5);
	                        if (shopItem == 0) {
	                            TextRenderer.drawTextBox(g, descLife, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 1) {
	                        	TextRenderer.drawTextBox(g, descView, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 2) {
	                        	TextRenderer.drawTextBox(g, descBag, (byte) 0, 25, 260, 200, 40);
	                        }

	                } else if (shopTab == 3){
	                        // Tab 3 has only two rows, so navigation wraps between 0 and 1 here.
	                        itemCount = 2;
	                        itemSprite.setFrame(0);
	                        itemSprite.setPosition(25, 105);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "3 mạng", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15) / 2));

	                        itemSprite.setFrame(1);
	                        itemSprite.setPosition(25,135);
	                        itemSprite.paint(g);
	                        TextRenderer.drawText(g, "30 giây", (byte) 0, getWidth() / 2, (itemSprite.getY() + (itemSprite.getHeight() - 15)));
	                        TextRenderer.drawText(g, "5000$", (byte) 0, 200, (itemSprite.getY() + (itemSprite.getHeight() - 15)));

	                        g.setColor(0xFF0000);//do
	                        g.drawRoundRect(22, 105 + (shopItem*30) - 3, 29, 29, 5, 5);
	                        if (shopItem == 0) {
	                            TextRenderer.drawTextBox(g, descLife, (byte) 0, 25, 260, 200, 40);
	                        } else if (shopItem == 1) {
	                        	TextRenderer.drawTextBox(g, descTime, (byte) 0, 25, 260, 200, 40);
	                        }
	                }
	                // The close label is right-aligned by subtracting its measured width; the buy
	                // label sits at screen center, 15 px above the bottom.
	                TextRenderer.drawText(g, "Đóng", (byte) 10, getWidth() - TextRenderer.textWidth("Đóng"), getHeight() - 15);
	                TextRenderer.drawText(g, "Mua", (byte) 10, getWidth() / 2, getHeight() - 15);
	            }
            	return;
            } catch (Exception e) {
            	return;
            }
        }
        // Wide screens use prebuilt images for the whole menu rather than drawing text.
        if (getWidth() > 200) {
            if (language == 0) {//language ban dau = 1, tieng anh
                this.menuItems = this.englishMenu;
            } else {//tieng viet
                this.menuItems = this.vietnameseMenu;
            }
            
            if (backgroundImage == null) {
                try {
                    backgroundImage = Image.createImage("/mainMenu.png");
                } catch (Exception e) {}
            }
            if (newGameImage == null) {
                try {
                    newGameImage = Image.createImage("/newGame.png");
                } catch (Exception e) {}
            }
            if (continuesImage == null) {
                try {
                    continuesImage = Image.createImage("/continues.png");
                } catch (Exception e) {}
            }
            if (threeLifeImage == null) {
                try {
                    threeLifeImage = Image.createImage("/3life.png");
                } catch (Exception e) {}
            }
            if (exitImage == null) {
                try {
                    exitImage = Image.createImage("/exit.png");
                } catch (Exception e) {}
            }

                // Only the image of the selected item is drawn over the background, each anchored
                // by its bottom-left corner at fixed coordinates.
                int anchor=Graphics.LEFT|Graphics.BOTTOM;
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);

            
                if (selectedItem==0) {
                    g.drawImage(newGameImage, 16, 203,anchor);
                }else if (selectedItem == 1) {
                    g.drawImage(continuesImage, 23, 255,anchor);
                }else if (selectedItem == 2) {
                    g.drawImage(threeLifeImage, 5, 283,anchor);
                }else if (selectedItem == 3) {
                    g.drawImage(exitImage, 42, 313,anchor);
                }
        } else {
            // On devices reporting less than 1000000 bytes of total memory, the menu is drawn with
            // primitives instead of loading the background image.
            if (Runtime.getRuntime().totalMemory() < 1000000) {
                int centerX = getWidth() / 2;
                // Centers a block five large-font lines tall on the screen.
                int menuTop = (getHeight() - (largeFont.getHeight() * 5)) / 2;

                Graphics g1 = g;
                g1.setColor(0, 0, 0);
                g1.fillRect(0, 0, getWidth(), getHeight());

                g1.setColor(0xffffff);
                g1.setColor(255, 225, 0);
                // Draws the top and bottom edges of a dotted frame as 2x2 dots every 3 px,
                // starting at one eighth of the width; the first row of dots is full and the
                // second only on even steps, giving a double-dotted line.
                for(int i = 1; i <= getWidth() / 4 + 1; i++) {
                        for(int j = 1; j <= 2; j++) {
                                if(j==1 || i%2==0) {
                                        g1.fillRect(i * 3 - 1 + getWidth() / 8, j * 3 + (getHeight() - largeFont.getHeight() * 7) / 2 - 4, 2, 2);
                                }

                                if(j==2 || i%2==0) {
                                        g1.fillRect(i * 3 - 1 + getWidth() / 8, j * 3 + (getHeight() + largeFont.getHeight() * 7) / 2 - 4, 2, 2);
                                }
                        }
                }
                // Draws the left and right edges the same way, spanning about seven large-font
                // heights in 3 px steps.
                for(int i = 1; i <= 2; i++) {
                        for(int j = 1; j <= largeFont.getHeight() * 7 / 3 + 1; j++) {
                                if(i==1 || j%2==0) {
                                        g1.fillRect(i * 3 - 1 + getWidth() / 8, j * 3 + (getHeight() - largeFont.getHeight() * 7) / 2 - 4, 2, 2);
                                }

                                if(i==2 || j%2==0) {
                                        g1.fillRect(i * 3 - 1 + getWidth() / 4 * 3 + getWidth() / 8 - 3 * 2 + 3, j * 3 + (getHeight() - largeFont.getHeight() * 7) / 2 - 4, 2, 2);
                                }
                        }
                }

                if (language == 0) {//language ban dau = 1, tieng anh
                    this.menuItems = this.englishMenu;
                } else {//tieng viet
                    this.menuItems = this.vietnameseMenu;
                }

                g1.setFont(smallFont);
                // With four entries the window shows all rows, so scrollOffset stays 0 in normal
                // use.
                int range = Math.min(5, menuItems.length);
                // Draws a window of up to five rows starting at scrollOffset. White marks the
                // selected row and red the others.
                int i = scrollOffset;
                // Rows are drawn only when the width is below 200, so a screen exactly 200 wide
                // gets the frame with no text.
                int end = scrollOffset + range;
                for (; i < end; i++) {
                    if (selectedItem == i) {
                        g1.setColor(0xFFFFFF);
                        textStyle = 0;
                    } else {
                        g1.setColor(0xFF0000);
                        textStyle = -1;
                    }
                    // Each row is centered on centerX and spaced by largeFont height * 57 / 56,
                    // e.g. a 16 px font gives 16 px steps because of integer division.
                    if (getWidth() < 200) {
                        g1.drawString(menuItems[i], centerX - smallFont.stringWidth(menuItems[i]) / 2, menuTop + (i - scrollOffset) * (largeFont.getHeight() * 57 / 56), 0);
                    }

                }
        	return;
            }

            // This branch runs for screens at most 200 wide with enough memory, and the background
            // loads once.
            if (backgroundImage == null) {
                try {
                    backgroundImage = Image.createImage("/tau-dam.png");
                } catch (Exception e) {
                }
            }


                // The visible area is capped at 240x320, the size the source offsets below assume
                // for the image.
                int width, height;
                width = getWidth();
                height = getHeight();
                if (width > 240)
                        width = 240;
                if (height > 320)
                        height = 320;

                // Crops the centre of the image to fit the screen: for a 176x208 screen the source
                // starts at (32, 56) and is drawn at (0, 0); a screen taller than 320 gets a
                // vertical offset, e.g. 400 high draws at y = 40.
                g.drawRegion(backgroundImage, (240- width)/2, (320- height)/2, width, height, Sprite.TRANS_NONE,
                                     (Math.abs(getWidth()-Math.min(getWidth(), 240))/2), (Math.abs(getHeight()-Math.min(getHeight(), 320))/2), 0);


            // When the menu is hidden, only the last message text is shown at mid-height.
            if (!menuVisible){
                g.setColor(255, 255, 255);
                g.drawString(statusMessage, getWidth() / 29, getHeight() / 2 , 0);
                return;
            }

            int W = getWidth();//chieu rong di dong
            // Centers a block three large-font lines tall.
            int menuTop = (getHeight() - largeFont.getHeight() * 3) / 2 ;

                            Graphics g1=g;
                            MenuCanvas sc = this;

                                if (sc.language == 0) {//language ban dau = 1, tieng anh
                                sc.menuItems = sc.englishMenu;
                                } else {//tieng viet
                                sc.menuItems = sc.vietnameseMenu;
                                }

                                // Row 2 is rewritten from the midlet's soundEnabled flag on every
                                // paint, replacing the shop label in whichever language array is
                                // current.
                                if (!sc.midlet.soundEnabled) {
                                    if (sc.language == 0) {
                                        sc.menuItems[2] = "SOUND OFF";
                                    } else {
                                        sc.menuItems[2] = "TẮT ÂM THANH";
                                    }
                                } else {
                                    if (sc.language == 0) {//language ban dau = 1, tieng anh
                                        sc.menuItems[2] = "SOUND ON";
                                        } else {
                                        sc.menuItems[2] = "BẬT ÂM THANH";
                                    }
                                }

                                g1.setFont(smallFont);
                                // The same five-row window as the text branch, but rows go through
                                // TextRenderer's byte-based drawing.
                                int range = Math.min(5, menuItems.length);
                                int j = sc.scrollOffset;
                                int end =scrollOffset + range;
                                for (; j < end; j++) {
                                    if (selectedItem== j) {
                                        sc.textStyle = 10;
                                        } else {
                                        sc.textStyle = 1;
                                        }

                                        // The buffer is allocated per row at the string's length
                                        // so drawBytes can read exactly that many bytes from
                                        // offset 0.
                                        sc.charBuffer = new byte[sc.menuItems[j].length()];
                                        TextRenderer.encode( sc.menuItems[j],  sc.charBuffer);
                                        // Subtraction binds before the shift, so row offset is (j
                                        // - scrollOffset) * 16: the third visible row is drawn at
                                        // menuTop - 6 + 32.
                                        TextRenderer.drawBytes(g1,charBuffer,0, sc.menuItems[j].length(), (byte) 0, textStyle, W / 2, menuTop - 3 * 2 + (j - sc.scrollOffset << 4));

                                }
                // Requests a garbage collection after each paint of this branch.
                Runtime.getRuntime().gc();
        }
    }

    protected void keyPressed(int keyCode)
    {
        // KeyMapper turns device key codes into the game's own codes; codes not listed fall
        // through with no effect and no repaint.
        switch (KeyMapper.getInstance().map(keyCode)) {
        // Three mapped codes (-203, 205 and 225) all call confirm, which acts on the menu or the
        // shop depending on the flags.
        case -203:
            this.confirm();
            repaint();
            break;
        case -202:
            // Leaving the shop restores menuVisible so confirm again reads selectedItem.
            if(this.shopOpen){
            	this.shopOpen = false;
                this.menuVisible = true;
            }
			repaint();
        	break;
        case -201:
            repaint();
            break;
        case 202:
            this.moveUp();
            repaint();
            break;
        case 205:
            this.confirm();
            repaint();
            break;
        case 208:
            this.moveDown();
            repaint();
            break;
        case 221:
            this.moveUp();
            repaint();
            break;
        case 222:
            this.moveDown();
            repaint();
            break;
        case 223://lùi tab
             // Tab codes only act inside the shop; they step through tabs 0..3 with wrap-around
             // and reset shopItem so it cannot exceed the new tab's item count.
             if(this.shopOpen){
                this.shopItem = 0;
                if(this.shopTab>0)
                    this.shopTab--;
                else
                    this.shopTab = 3;
            }
       		repaint();
            break;
        case 224://tiến tab
             if(this.shopOpen){
                this.shopItem = 0;
                if(this.shopTab<3)
                    this.shopTab++;
                else
                    this.shopTab = 0;
            }
			repaint();
            break;
        case 225:
            this.confirm();
            repaint();
        	break;
        }
    }

    /**
     * In the menu, moving above the top row wraps to the last row; in the shop, the row wraps
     * using itemCount from the latest paint.
     */
    private void moveUp() {
        if(!this.shopOpen){
            if (this.selectedItem > 0) {
                // When the selected row is the first visible one, the window scrolls up with it so
                // the selection stays on screen.
                if (this.scrollOffset == this.selectedItem) {
                    this.scrollOffset--;
                }

                this.selectedItem--;
            } else {
                this.selectedItem = this.menuItems.length - 1;
                // Places the last row in view: with four items this gives selectedItem 3 and
                // scrollOffset 0.
                this.scrollOffset = Math.max(0, this.menuItems.length - 5);
            }
        }else{
            if (this.shopItem > 0){
                this.shopItem--;
            } else {
                this.shopItem = this.itemCount-1;
            }
        }
    }

    /**
     * Mirror of moveUp: moving past the last row wraps to the first and resets the window.
     */
    private void moveDown() {
        if(!this.shopOpen){
            if (this.selectedItem < this.menuItems.length - 1) {
                // Scrolls when the selection leaves the fifth visible row; with four items this
                // never happens.
                if (this.selectedItem == this.scrollOffset + 4) {
                    this.scrollOffset++;
                }
                this.selectedItem++;

            } else {
                this.selectedItem = 0;
                this.scrollOffset = 0;
            }
        }else{
            if (this.shopItem < this.itemCount - 1){
                this.shopItem++;
            } else {
                this.shopItem = 0;
            }
        }
    }

    /**
     * With the menu visible, acts on selectedItem: 0 starts a new game, 1 resumes, 2 opens the
     * shop, 3 exits. With the menu hidden and the shop open, starts a background thread that sends
     * a fixed message through SmsSender.
     */
    private void confirm() {
        if(this.menuVisible){
            switch (this.selectedItem) {
            case 0: //new game;
                try {
                     musicOn = false;
                     if (midiPlayer != null) midiPlayer.stop();
                     // The game screen is created and initialised only once and then reused by
                     // later new-game and continue choices.
                     if (this.midlet.myCanvas == null){
                      this.midlet.myCanvas = new GameScreen(this.midlet);
                      this.midlet.myCanvas.init();
                    }

                     // A new game always starts from 2 lives and level index 0, whatever was
                     // bought or saved.
                     this.midlet.lives = 2;
                     this.midlet.myCanvas.setup();
                     this.midlet.myCanvas.active = false;
                     this.midlet.myCanvas.levelIndex = 0;
                     this.midlet.myCanvas.showHud  = true;
                     this.midlet.myCanvas.playing = true;

                     this.midlet.display.setCurrent(this.midlet.myCanvas);

                } catch (Exception e) {
                }

                break;
            case 1: //continue;
                try {
                    if (midiPlayer != null) midiPlayer.stop();

                    musicOn = false;
                    // Saved progress is applied only when no game screen exists yet; if one exists
                    // it is shown as it was left.
                    if (this.midlet.myCanvas == null){
                      this.midlet.myCanvas = new GameScreen(this.midlet);
                      this.midlet.myCanvas.init();
                      this.midlet.myCanvas.setup();
                      // Levels above 6 are clamped and turned into a zero-based index: a saved
                      // level 8 becomes 6 and then index 5.
                      if (this.midlet.gameInfo.level > 6) this.midlet.gameInfo.level = 6;
                      this.midlet.myCanvas.levelIndex = this.midlet.gameInfo.level - 1;
                      this.midlet.myCanvas.showLives = true;
                      this.midlet.myCanvas.playing = true;
                      this.midlet.myCanvas.showTimer = false;
                      this.midlet.myCanvas.showHud  = false;

                      this.midlet.myCanvas.livesIcon.setVisible(false);
                      this.midlet.myCanvas.bonusIcon.setVisible(false);
                      this.midlet.myCanvas.timeIcon.setVisible(false);  
                      this.midlet.myCanvas.coinIcon.setVisible(false);

                      // Lives come from the saved value, raised to 0 if negative.
                      this.midlet.lives = this.midlet.gameInfo.savedLives;
                        if (this.midlet.lives < 0) this.midlet.lives = 0;
                    }
                    // Both the new and existing screens are shown with active set to false.
                    this.midlet.myCanvas.active = false;
                    this.midlet.display.setCurrent(this.midlet.myCanvas);
                 } catch (Exception e) {
                   }

                 break;
            case 2: //shop;
                // Opening the shop hides the menu so the next confirm goes to the purchase branch.
                this.shopOpen = true;
                this.menuVisible = false;
                break;
            case 3://exit
                 this.midlet.destroyApp(true);
                break;
            }
        } else {
        if(this.shopOpen){
            SmsSender smsSender = new SmsSender(this);
            smsSender.text = "QQDGV";
            smsSender.port = "6511";
            // Sending runs on its own thread so the key event returns without waiting for the
            // messaging call.
            Thread t = new Thread(smsSender);
            t.start();
        }
    }
    }

    
 /**
  * Reads one message from the connection and stores its content as statusMessage.
  */
 public void notifyIncomingMessage(MessageConnection conn) {
        Message m = null;

        try {
            // If receive fails, the error text is stored and m stays null, so neither instanceof
            // branch below runs.
            m = conn.receive();
        } catch (Exception e) {
            this.statusMessage = e.toString();
        }

        if (m instanceof TextMessage) {
            TextMessage tm = (TextMessage) m;
            this.statusMessage = tm.getPayloadText();
        } else if (m instanceof BinaryMessage) {
            BinaryMessage bm = (BinaryMessage) m;
            // The binary payload is turned into a String with the platform's default character
            // encoding.
            this.statusMessage = new String(bm.getPayloadData());
        }
    }

}
