import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that keeps all game state in static fields: the menu stack, splash sequence,
 * text pages, music player, saved records and collision checks between object lists.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener, GameCallback
{
	public static boolean levelCompleted = false;
	public static long lNextSlpStateMS = 2000L;
	private static int curOffset = 0;
	private static int prevOffset = 0;
	private static boolean suspended = false;
	private static byte[] resourceData;
	private static int resourceLength;
	public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
			8, 3, 0, 0, 0};
	public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	public static short currentImageId = -1;
	private static boolean repaintPending = false;
	private static Image offscreenImage;
	private static Graphics offscreenGraphics;
	private static short[][] rectList = new short[50][4];
	private static short rectCount;
	private static boolean fullRedraw;
	private static short[][] spriteTable;
	private static int spriteCount;
	private static short[][][] frameTable;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static int originX = 0;
	private static int originY = 0;
	private static boolean keyRepeat;
	private static boolean textClipped;
	private static int[] iActiveKeys_ = new int[2];
	private static int i_ActiveKeysLen;
	private static boolean soundEnabled = false;
	private static boolean vibrationEnabled = false;
	private static boolean pausedState = false;
	private static short[][][] iMenuAll_;
	private static short iMenuCount_;
	private static short[] iMenu_;
	private static short[] i_MenuSoftLeft;
	private static short[][] iCurMenu_;
	private static int iCurIdx_;
	private static int i_ICur;
	private static boolean fireEnabled;
	private static boolean drawingBackdrop;
	private static int ix1 = -1;
	private static int ix2 = -1;
	private static Player iPlayer;
	private static boolean loopMusic;
	private static byte i_Midis;
	private static int slot = -1;
	private static boolean musicPlaying = false;
	private static long lMS = 0L;
	private static Image iSlpImg = null;
	private static short iSlpState = -1;
	private static Image[] iSlpImg_ = null;
	private static String[] iSlpImgPath = {"/logo.png", "/w.png", "/u0.png", "/u1.png", "/u2.png", "/u3.png", "/u4.png"};
	private static String[] s_Texts_;
	private static byte i_TypeMode;
	private static int textLineIndex;
	private static int iTypeCount;
	private static boolean bEndOfba;
	private static boolean isEndOfALine;
	private static long typeWaitMs;
	private static boolean[][] canLink = new boolean[6][6];
	private static boolean[][] canChain = new boolean[6][6];
	private static short[] adj = new short[1];
	private static boolean collisionCheck;
	private static int scoreValue;
	private static int bonusValue;
	private static int hitValue;
	public static int stageMode = 3;
	public static int currentStage = 0;
	private static int livesCount = 5;
	private static int bonusTimer;
	private static int targetIndex = -1;
	private static int exitIndex = -1;
	private static long timeLeft;
	public static GameCanvas instance;
	public static int appState;
	public static final Font smallFont;
	public static final int fontHeight;

	/**
	 * A non-negative idx opens that menu and records it in the iMenu_ history (0 clears the
	 * history first). -1 goes back to the previous entry. Any other negative value sets appState
	 * to 4.
	 */
	private static final void pushMenu(int idx)
	{
		// move and initialize the menu pointer
		short i;
		if (idx < 0)
		{	
			if (idx == -1)
			{
				// back to original
				if ((GameCanvas.iMenuCount_ ) < 0)
				{
					// A negative count means there is no history, so there is nothing to go back
					// to.
					return;
				}
				else
				{
					// clear the latest empty
					GameCanvas.iMenu_[GameCanvas.iMenuCount_] = -1;
					// Stepping back from slot 0 wraps to slot 7, so popping treats the history as
					// a ring of eight slots.
					if (GameCanvas.iMenuCount_ == 0)
						GameCanvas.iMenuCount_ = 7;
					else
						GameCanvas.iMenuCount_--;
					// if not valid previous
					if (GameCanvas.iMenu_[GameCanvas.iMenuCount_] == -1)
					{
						// retract all
						GameCanvas.iMenuCount_ = -1;
						return;
					}

					// The previous menu is shown again without being pushed a second time.
					i = GameCanvas.iMenu_[GameCanvas.iMenuCount_];
				}
			}
			else
			{
				GameCanvas.appState = 4;
				return;
			}
		}
		else
		{	
			// retract all first
			if (idx == 0)
				GameCanvas.iMenuCount_ = 0;
			// increase the counter
			else if (++GameCanvas.iMenuCount_ == GameCanvas.iMenu_.length)
				GameCanvas.iMenuCount_ = 0;
			// The slot is written after the counter moves, so iMenuCount_ always indexes the
			// newest entry.
			GameCanvas.iMenu_[GameCanvas.iMenuCount_] = (short)idx;
			i = (short)idx;
		}
		
		// init the parameters
		GameCanvas.iCurMenu_ = GameCanvas.iMenuAll_[i];
		
		// confirmMenuItem uses iCurIdx_ to look up this menu's soft-left target.
		GameCanvas.iCurIdx_ = i;

		// Debug dump of every item of the menu; it changes no state.
		for (i = 0; i < GameCanvas.iCurMenu_.length; i++)
		{
			for (int j = 0; j < GameCanvas.iCurMenu_[i].length; j++)
				System.out.println("iCurMenu_[" + i + "][" + j + "]:" + GameCanvas.iCurMenu_[i][j]);
		}
		
		// init all data of iCurMenu_
		for (i=0; i<GameCanvas.iCurMenu_.length; i++)
		{
			// i_ICur points at each item while it is set up, so the per-type setup sees the item
			// being initialised.
			GameCanvas.i_ICur = i;
			updateSprite(GameCanvas.iCurMenu_[i]);
		}
		
		// -1 leaves no item focused until cycleSelect runs.
		GameCanvas.i_ICur = -1;
		cycleSelect(1);

	}

	/**
	 * Key codes 0-3 move up, down, left and right; 6 fires and 7 confirms. Both 6 and 7 zero the
	 * length, so any keys queued after them are dropped once the action may have switched menus.
	 */
	private static final void processInput()
	{
		for (int n = 0; n < GameCanvas.i_ActiveKeysLen; n++)
		{
			int key = GameCanvas.iActiveKeys_[n];

			if (key == 0)
				moveCursor(0, -1);

			if (key == 1)
				moveCursor(0, 1);

			if (key == 2)
				moveCursor(-1, 0);

			if (key == 3)
				moveCursor(1, 0);

			if (key == 6)
			{
				// perform actions
				fireAction();
				GameCanvas.i_ActiveKeysLen = 0;
			}

			if (key == 7)
			{
				confirmMenuItem();
				GameCanvas.i_ActiveKeysLen = 0;
			}
		}
		
		// The key queue is always empty when this returns.
		GameCanvas.i_ActiveKeysLen = 0;
	}

	private static final void moveCursor(int i, int j)
	{
		// Requires i_ICur >= 0, since it indexes the current menu.
		applySprite(GameCanvas.iCurMenu_[GameCanvas.i_ICur], i, j);
		System.gc();
	}

	private static final void fireAction()
	{
		if (GameCanvas.fireEnabled)
			handleSprite(GameCanvas.iCurMenu_[GameCanvas.i_ICur]);
		
		System.gc();
	}
	

	private static final void confirmMenuItem()
	{
		if(!GameCanvas.drawingBackdrop)
		{
			return;
		}

		// A target below -1 clears the history and restarts. Otherwise pushMenu gets it, where -1
		// means back.
		if (GameCanvas.i_MenuSoftLeft[GameCanvas.iCurIdx_] < -1)
		{
			GameCanvas.iMenuCount_ = -1;
			restart();
		}
		else
		{
			pushMenu(GameCanvas.i_MenuSoftLeft[GameCanvas.iCurIdx_]);
		}
		
		System.gc();
	}

	/**
	 * Returns a stream over record i of "RedBaronRMS", or null if the store is absent, the record
	 * has no data, or any call fails. The store list is checked first because the open call passes
	 * false and so never creates the store.
	 */
	private static final ByteArrayInputStream loadRecord(int i)
	{
		ByteArrayInputStream stream = null;
		String stores[] = null;
		try
		{
			stores = RecordStore.listRecordStores();
		}
		catch (Exception e)
		{
		}
		if (stores != null)
		{
			RecordStore recordstore = null;
			try
			{
				for (int n = 0; n < stores.length; n++)
					if (stores[n].compareTo("RedBaronRMS") == 0)
					{
						recordstore = RecordStore.openRecordStore("RedBaronRMS", false);
						byte data[] = recordstore.getRecord(i);
						if (data != null)
							stream = new ByteArrayInputStream(data);
						recordstore.closeRecordStore();
						return stream;
					}

			}
			catch (Exception exception)
			{
				return stream;
			}
		}
		return stream;
	}

	private static final boolean saveRecord(int idx, ByteArrayOutputStream baos)
	{
		boolean flag = false;
		RecordStore recordstore = null;
		try
		{
			byte[] data = baos.toByteArray();
			recordstore = RecordStore.openRecordStore("RedBaronRMS", true);
			int nextRecId = recordstore.getNextRecordID();
			// Next ID 1 means the store was just created. Four empty records are added so that
			// setRecord on ids 1 to 4 finds an existing record.
			if (nextRecId == 1)
			{
				recordstore.addRecord(null,0,0);
				recordstore.addRecord(null,0,0);
				recordstore.addRecord(null,0,0);
				recordstore.addRecord(null,0,0);
			}
			recordstore.setRecord(idx, data, 0, data.length);
			recordstore.closeRecordStore();
			flag = true;
		}
		catch (Exception e)
		{
		}
		// True only when both the write and the close succeeded; errors are swallowed.
		return flag;
	}

	private static final void startMusic(int idx, String urlString)
	{
		GameCanvas.startMusicSlot(idx, urlString, true);
	}

	// idx used as slot index
	private static final void startMusicSlot(int slot, String urlString, boolean isAudio)
	{
			GameCanvas.createPlayer(slot, urlString, "audio/midi", isAudio);
			// Only two slots are tracked; a third call records nothing here.
			if (GameCanvas.ix1 == -1)
				GameCanvas.ix1 = slot;
			else if (GameCanvas.ix2 == -1)
				GameCanvas.ix2 = slot;
	}

	private static final void stopMusic(int i)
	{
			// i_Midis counts users of the single player, which is closed only when the last one
			// stops. Calls made at zero are ignored.
			if (GameCanvas.i_Midis > 0)
			{
				GameCanvas.i_Midis--;
				if (GameCanvas.i_Midis == 0)
				{
					try
					{
						GameCanvas.iPlayer.close();
						GameCanvas.iPlayer = null;
					}
					catch (Exception exception)
					{
					}
					GameCanvas.loopMusic = false;
				}
				if (GameCanvas.ix1 == i)
					GameCanvas.ix1 = -1;
				else if (GameCanvas.ix2 == i)
					GameCanvas.ix2 = -1;
			}
	}

	private static final void resumeMusic(int i)
	{
		try
		{
			if (i == -1 || i == GameCanvas.slot || GameCanvas.iPlayer == null)
				return;
			if (GameCanvas.iPlayer.getState() != Player.STARTED)
				try
				{
					GameCanvas.iPlayer.start();
				}
				catch (Exception exception)
				{
				}
			// Set even if start threw.
			GameCanvas.musicPlaying = true;
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	private static final void rewindMusic(int i)
	{
		try
		{
			GameCanvas.iPlayer.setMediaTime(0L);
		}
		catch (Exception exception)
		{
		}
	
	}

	private static final void startPlayer(int i)
	{
		try
		{
			GameCanvas.iPlayer.start();
		}
		catch (Exception exception)
		{
		}		
	}

	private static final void stopPlayer(int i)
	{
			stopPlayerAndRelease(i, false);
	}

	private static final void stopPlayerAndRelease(int i, boolean flag)
	{
		try
		{
			if (GameCanvas.iPlayer != null)
				GameCanvas.iPlayer.stop();
			if (flag)
				GameCanvas.iPlayer.deallocate();
		}
		catch (Exception exception)
		{
		}
		// Cleared even if stop or deallocate failed.
		GameCanvas.slot = -1;
		GameCanvas.musicPlaying = false;
	}

	private static final void createPlayer(int i, String s, String s1, boolean flag)
	{
		try
		{
			// Only the first user creates the player; later calls only raise the count.
			if (GameCanvas.i_Midis == 0)
			{
				GameCanvas.loopMusic = flag;
				GameCanvas.iPlayer = Manager.createPlayer(Class.forName("MID").getClass().getResourceAsStream(s), s1);
				GameCanvas.iPlayer.realize();
				// Spins with yield until the player reports REALIZED.
				while (GameCanvas.iPlayer.getState() != Player.REALIZED)
				{
					Thread.currentThread();
					Thread.yield();
				}
				VolumeControl volumecontrol = (VolumeControl)GameCanvas.iPlayer.getControl("VolumeControl");
				// 100 is the top of the VolumeControl range.
				volumecontrol.setLevel(100);
				instance.iPlayer.addPlayerListener(instance);
			}
			// Reached only if creation succeeded, so a failed load leaves the count unchanged.
			GameCanvas.i_Midis++;
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Advances iSlpState when the accumulated time reaches lNextSlpStateMS, and at once from -1.
	 * From state 3 on, the interval drops to 200 ms. With 50 ms frames, a 2000 ms state lasts 40
	 * frames. Past the last path the state becomes -100 (finished). The return value is
	 * levelCompleted, not splash status.
	 */
	private static final boolean updateSplash(long time)
	{
		// accumulate the frame time (ms)
		GameCanvas.lMS += time;
		if (GameCanvas.iSlpState >= 3)
		{
			// This write to a public field persists after the splash.
			GameCanvas.lNextSlpStateMS = 200;
		}
		if (GameCanvas.lMS >= 	GameCanvas.lNextSlpStateMS || GameCanvas.iSlpState == -1)
		{
			// reset the millseconds and switch the status;
			GameCanvas.lMS = 0;
			
			if (GameCanvas.iSlpState >= -1)
			{	
				GameCanvas.iSlpState ++;
				GameCanvas.iSlpImg = null;		
			}
			
			// for the next
			if (GameCanvas.iSlpState < GameCanvas.iSlpImgPath.length)
			{
				try
				{
					// load the image			
					GameCanvas.iSlpImg = Image.createImage(GameCanvas.iSlpImgPath[GameCanvas.iSlpState]);	
				}
				catch (Exception exception)
				{
				}
			}
			else
			{
				// needn't draw the splash any more
				GameCanvas.iSlpState = -100;
				GameCanvas.iSlpImg = null;
			}
		}
		return GameCanvas.levelCompleted;
	}
	
	/**
	 * States 0 and 1 centre the loaded iSlpImg on white. States 2-5 and -100 draw from iSlpImg_,
	 * which must hold at least five images. The layout is fixed to 240x320.
	 */
	private static final void drawSplash(Graphics g)
	{
		
		if (GameCanvas.iSlpState >= 0 || GameCanvas.iSlpState == -100)
		{
			
			g.setClip(0, 0, 240, 320);
			final int []t = {255, 255, 255, 4, 36, 56};
			final int dy = 0;
			switch (GameCanvas.iSlpState)
			{
				case -100:
				case 2:
				case 3:
				case 4:
				case 5:
				{
					// curOffset grows 3 px per draw and drives every slide below.
					GameCanvas.curOffset += 3;
									
					g.drawImage(GameCanvas.iSlpImg_[0] , 
					240/2,  
								320/2  -dy,
								Graphics.VCENTER | Graphics.HCENTER);
					
					// Image 1 slides left from the right edge and stops at x=120 once curOffset
					// passes 120, after 40 draws.
					if (240 - GameCanvas.curOffset < 240/2)
					{
						g.drawImage(GameCanvas.iSlpImg_[1], 240/2 , GameCanvas.iSlpImg_[3].getHeight() + 5,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						g.drawImage(GameCanvas.iSlpImg_[1], 240 -GameCanvas.curOffset, GameCanvas.iSlpImg_[3].getHeight() + 5,
									Graphics.VCENTER | Graphics.HCENTER);
					}
				
					
					// Image 2 moves right from curOffset-15 and settles at x=100.
					if (GameCanvas.curOffset > 240/2)
					{
						g.drawImage(GameCanvas.iSlpImg_[2], 240/2 -20,GameCanvas.iSlpImg_[3].getHeight() + 5 + GameCanvas.iSlpImg_[2].getHeight()/4,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						g.drawImage(GameCanvas.iSlpImg_[2], GameCanvas.curOffset - 15, GameCanvas.iSlpImg_[3].getHeight() + 5 + GameCanvas.iSlpImg_[2].getHeight()/4,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					

					

					// Image 3 drops in. Once curOffset exceeds its height it rests with its top at
					// y=0.
					if (GameCanvas.curOffset > GameCanvas.iSlpImg_[3].getHeight() )
					{
						g.drawImage(GameCanvas.iSlpImg_[3], 240/2,  GameCanvas.iSlpImg_[3].getHeight() /2,
									Graphics.VCENTER | Graphics.HCENTER);
					}
					else
					{
						g.drawImage(GameCanvas.iSlpImg_[3], 240/2,  GameCanvas.curOffset - 50,
									Graphics.VCENTER | Graphics.HCENTER);	
					}

					if( GameCanvas.iSlpState == 5 || GameCanvas.iSlpState == -100 )
					{
						g.drawImage(GameCanvas.iSlpImg_[4], 240/2,  320- 30 - dy,
									Graphics.VCENTER | Graphics.HCENTER);
					}
						
					
					break;
				}
	    		
				case 0:
			    case 1:
			    {		  
			      g.setColor(0x00ffffff);
			      g.fillRect(0, 0, 240, 320);
				 
	
				 g.drawImage(GameCanvas.iSlpImg, 240/2, 320 / 2 - dy,
				                    Graphics.VCENTER | Graphics.HCENTER);
			    	break;
				     
			    }

				default:
					break;
			}
		}
		
		
	}
	
	private static final void initText()
	{
		 // 134 slots, filled page by page. Slot 132 is set on every load.
		 GameCanvas.s_Texts_ = new String[134];
	}

	private static final String readString(DataInputStream dis)
	{
		String s = null;
		try
		{
			s = dis.readUTF();
		}
		catch (IOException ioexception)
		{
		}
		// Null when the read fails.
		return s;
	}

	private static final void loadTextPage(int page)
	{
		try
		{
   DataInputStream dis = new DataInputStream(Class.forName("MID").getResourceAsStream("/70"));
   // the page table holds one short offset per page
   dis.skip(2 * page);
   // The offset is counted from just after this entry. For page 3, bytes 6-7 are read and the skip
   // starts at byte 8.
   int offset = dis.readShort();
   dis.skip(offset);
				short count = 0;
				int index = 0;
			
				try
				{
 
					// Block header: first text index, then string count. If it cannot be read,
					// count stays 0 and nothing is loaded.
					index = dis.readShort();
					count = dis.readShort();	
				}
				catch (IOException e)
				{
				}
			
				for(int i =0; i<count;i++)
				{
				
				GameCanvas.s_Texts_[ index] =     readString(dis);
				
				index++;
				}

				 GameCanvas.s_Texts_[132] =  "示范软件工作室"   +  "    " + "客服电话:010-55501234" +"    " + "客服邮箱:service@studio.example" + "    "+ "版本号:V1.0.0";
			    dis.close();
		   System.gc();
		}
		catch (Exception exception)
		{
		}
	}

	private static final void setTextMode(int mode)
	{
		GameCanvas.i_TypeMode = (byte)mode;
	}
	/**
	 * Greedy wrap, one character at a time. The character that overflows starts the next line. It
	 * returns at least 1, even for an empty string. forWidth must be at least as wide as any
	 * single character, or the loop never advances.
	 */
	private static final int countLines(int idx, int forWidth)
	{
		String s = GameCanvas.s_Texts_[idx];
		int startPos = 0;
		
		int wordLen = 1;
		int lineCount = 1;
		while (wordLen <= s.length())
		{
			if (GameCanvas.smallFont.stringWidth(s.substring(startPos, wordLen)) > forWidth)
			{	
		
				lineCount ++;
				startPos = wordLen - 1;
			}
			else
				wordLen++;
		}
		return lineCount;
	}
	
	private static final void resetTypeCount()
	{
		
		GameCanvas.iTypeCount = 0;
	}
	/**
	 * Each full 80 ms period adds one character. With 30 ms left and time 200, the wait goes to
	 * -170, then -90, then -10, then 70: three characters are added and 70 ms remain. Returns true
	 * when at least one was added.
	 */
	private static final boolean advanceTyping(long time)
	{
		
		if ((GameCanvas.typeWaitMs -= time) <= 0)
		{
			// change the typing count
			GameCanvas.iTypeCount ++;
			GameCanvas.typeWaitMs += 80L;
			while (GameCanvas.typeWaitMs <= 0)
			{
				 GameCanvas.typeWaitMs += 80L;
				 GameCanvas.iTypeCount ++;
			}	
				
			 return true;
		}
		return false;
	}

	/**
	 * strLen is an end index, not a length. Empty or out-of-range spans draw nothing.
	 */
	private static final void drawTextRange(Graphics g, int iStrID,int startPos, int strLen, int startX, int startY, int color1, int color2)
	{	
		String s1 = s_Texts_[iStrID];
		
		// if invalid data, return to the previous
		if (startPos >= strLen || startPos < 0  || strLen > s1.length())
			return;
		String s2 = s1.substring(startPos, strLen);
		
		
		// replace the placeholder number with the service number
		int i = -1;
		if ((i=s2.indexOf("55506789"))!= -1)
		{
			StringBuffer sb = new StringBuffer();
			sb.append( s2.substring(0,i) );
			sb.append( "55501234" );
			sb.append( s2.substring(i+"55506789".length()) );
			s2 = sb.toString();
		}	
		
			drawOutlinedText(g, s2, startX, startY);
	}

	private static final boolean drawWrappedText(Graphics g, int idx, int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap)
	{
		return drawWrappedTextWithMode(g, idx, startX, startY, maxWidth, maxHeight, startLine, gap, 0);
	}

	/**
	 * Same wrap as countLines. startLine scrolls by pixels: lines above startY are skipped but
	 * still use space. Returns false when the next line would not fit, so more text remains.
	 * Returns true when all of it fit or the string is empty.
	 */
	private static final boolean drawWrappedTextWithMode(Graphics g, int idx, int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap, int mode)
	{
	
		GameCanvas.textLineIndex = 0;
		GameCanvas.typeWaitMs = 80L;
		int currY = startY - startLine;
		int lineHeight = GameCanvas.fontHeight - 3;
		String s2 = GameCanvas.s_Texts_[idx];
		if (s2.length() <= 0)
			return true;
		int startPos = 0;
		int wordLen = 1;
		
		while (wordLen <= s2.length())
		{
			if ((GameCanvas.smallFont.stringWidth(s2.substring(startPos, wordLen))) > maxWidth)
			{	
				
					if ( currY  >= startY)
						drawTextRange(g, idx, startPos, wordLen - 1, 	startX, currY, gap, mode);
		
					startPos = wordLen - 1;
					currY += lineHeight;
					if (currY + lineHeight >= startY + maxHeight)
						return false;
				
			}
			else
				wordLen++;
		}
		// Draws the last partial line left after the loop.
		if (wordLen != startPos && wordLen > s2.length() && currY >= startY)
			drawTextRange(g, idx,  startPos, wordLen - 1,startX, currY, gap, mode);
		return true;
	}

	private static final boolean drawTextBlocks(Graphics g, int iSIDEach[], int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap)
	{
		return drawTextBlocksWithMode(g, iSIDEach, startX, startY, maxWidth, maxHeight, startLine, gap, 0);
	}

	/**
	 * Lines are fontHeight+2 apart. An advance count of zero or less counts as one line, and -1
	 * ends the list. bEndOfba is set whenever the box fills.
	 */
	private static final boolean drawTextBlocksWithMode(Graphics g, int iSIDEach[], int startX, int startY, int maxWidth, int maxHeight, int startLine, int gap, int mode)
	{
		GameCanvas.bEndOfba = false;
		GameCanvas.textClipped = false;
		GameCanvas.isEndOfALine = false;
		GameCanvas.textLineIndex = 0;

		int offsetInitX = startX;
		int lineHeight = GameCanvas.fontHeight + 2;
		int currY = startY - startLine;
		
		// entries come in pairs: a text id and the number of lines to advance after it
		for (int i3 = 0; i3 < iSIDEach.length && iSIDEach[i3] != -1; i3 += 2)
		{ 
			int startPos = 0;	
			int wordLen = 1;
			String s2 = GameCanvas.s_Texts_[iSIDEach[i3]];
			
			if (i3 > 0)
			{
				
				if (iSIDEach[i3 - 1] == -1)
				{
					
					return true;
				}
		
				else
				{
					currY += lineHeight * (iSIDEach[i3 - 1] > 0 ? iSIDEach[i3 - 1] : 1);
				}
				
			}
			// out of last line
			if (currY >= startY + maxHeight) 
			{	
				GameCanvas.bEndOfba = true;
				return false;
			}
			while (wordLen <= s2.length())
			{
				if ((GameCanvas.smallFont.stringWidth(s2.substring(startPos, wordLen))) <= maxWidth)
				{
					wordLen++;
					continue;
				}
					
						if ( currY >= startY)
						{
							drawTextRange(g, iSIDEach[i3],  startPos, wordLen - 1, offsetInitX,currY,gap, mode);
							startPos = wordLen - 1;
							currY += lineHeight;
							if (currY >= startY + maxHeight)
							{	
								GameCanvas.bEndOfba = true;
								return false;
							}
							continue;
						}
					
							// Lines above startY still go to drawTextRange, with mode 2.
							drawTextRange(g, iSIDEach[i3],  startPos, wordLen - 1, offsetInitX, currY, gap, 2);
					
					startPos = wordLen - 1;
					currY += lineHeight;
				
			}
			if (wordLen != startPos
					&& currY >= startY
					&& wordLen > s2.length()
					&& iSIDEach[i3] != -1)
			{
				drawTextRange(g, iSIDEach[i3], startPos, wordLen - 1, offsetInitX, currY, gap, mode);
				if (currY >= startY + maxHeight)
				{	
					GameCanvas.bEndOfba = true;
					// On the last block the result is isEndOfALine; otherwise false.
					return i3 + 1 == iSIDEach.length || iSIDEach[i3 + 1] == -1 ? GameCanvas.isEndOfALine: false;
				}
			}
		
		}
		
		return true;
	}

		/**
		 * Tests each active object of actor against every other active object of actor1. A pair
		 * whose layers are allowed and whose shapes overlap is reported as type 0. A slot-0 arc
		 * hit is reported as type 1. adj is a shared scratch buffer.
		 */
		private static final void linkNodes(Actor actor, Actor actor1)
	{    
			int len1 = actor.size();
		int len2 = actor1.size();
		actor.rewind();
		for(int i = 1; i <= len1; i++)
		{
			 GameObject gameObject = actor.next();
			 if(!gameObject.isActive) continue;
			 actor1.rewind();
			 for(int j = 1; j <= len2 ; j++ )
			   {
				  GameObject gameObject1 = actor1.next();
				   
				   if(gameObject1 == gameObject ) continue;
				   if(gameObject1.isActive == false) continue;
				   
				   if (canLink[gameObject.layer][gameObject1.layer] && unitsOverlap(gameObject, gameObject1, GameCanvas.adj))
					   notifyCollision(gameObject, gameObject1, 0, GameCanvas.adj);
				   		// This arc check runs for every active pair, whether or not the overlap
				   		// test passed.
				   		for (int slot = 0; slot < 1; slot++)
				   		{
				   			if (gameObject1.frameData[slot][0] != 1 || !canChain[gameObject.layer][gameObject1.frameData[slot][1]] || !isInArc(gameObject, gameObject1, (short)slot, GameCanvas.adj)) 
				   				
				   				continue;
				   			notifyCollision(gameObject, gameObject1, slot + 1, GameCanvas.adj);
				   		}
			   } 
		}
		
	}

	/**
	 * rect[0] is the item type, 0 to 5; any other type is ignored. The three switches below use
	 * the same codes.
	 */
	private static final void drawSprite(Graphics g, short[] rect)
	{
		switch (rect[0])
		{
		case 0:
			drawTitle(g, rect);
			break;
		case 1:
			drawMenu(g, rect);
			break;
		case 2:
			drawScoreBoard(g, rect);
			break;
		case 3:
			drawBackdrop(g, rect);
			break;
		case 4:
			drawHighScores(g, rect);
			break;
		case 5:
			drawVolume(g, rect);
			break;
		}
	}

	private static final void updateSprite(short[] rect)
	{
		switch (rect[0])
		{
		case 0:
			setMenuIndex(rect);
			break;
		case 1:
			loadItem(rect);
			break;
		case 2:
			initScreen(rect);
			break;
		case 3:
			resetCursor(rect);
			break;
		case 4:
			initHighScores(rect);
			break;
		case 5:
			resetVolume(rect);
			break;
		}
	}

	private static final void handleSprite(short[] rect)
	{
		switch (rect[0])
		{
		case 0:
			break;
		case 1:
			activateItem(rect);
			break;
		case 2:
			processScreenAction(rect);
			break;
		case 3:
			commitScore(rect);
			break;
		case 4:
			exitScreen(rect);
			break;
		case 5:
			enterGame(rect);
			break;
		}
	}

	private static final void applySprite(short rect[], int dx, int dy)
	{
		switch (rect[0])
		{
		case 0:
			break;
		case 1:
			moveSelection(rect, dx, dy);
			break;
		case 2:
			scrollHighlight(rect, dx, dy);
			break;
		case 3:
			cycleOption(rect, dx, dy);
			break;
		case 4:
			scrollHighScores(rect, dx, dy);
			break;
		case 5:
			adjustVolume(rect, dx, dy);
			break;
		}
	}

	/**
	 * Commands 3-5 map to stages 5, 4 and 3 in reverse. 0x24 is 36. Unknown codes do nothing.
	 */
	private static final void handleCommand(int cmd)
	{
		switch (cmd)
		{
		case 0: returnToMenu();
			break;
		case 1: restoreState();
			break;
		case 2: resetState();
			break;
		case 3: setStage(5);
				break;

		case 4: setStage(4);
				break;

		case 5: setStage(3);
				break;
		case 6: setSelection(0);
				break;
		case 7: setSelection(1);
				break;
		case 8: setSelection(2);
				break;
		case 9: setLevelIndex(0);
				break;
		case 10: setLevelIndex(1);
				break;
		case 11: setLevelIndex(2);
				break;
		case 12: setLevelIndex(3);
				break;
		case 13: setLevelIndex(4);
				break;
		case 14: setLevelIndex(5);
				break;
		case 15: setLevelIndex(6);
				break;
		case 16: setLevelIndex(7);
				break;
		case 17: setLevelIndex(8);
				break;
		case 18: setDifficulty(0);
				break;
		case 19: setDifficulty(1);
				break;
		case 20: setDifficulty(2);
				break;
		case 21: handleConfirm(true);
				break;
		case 22: handleConfirm(false);
				break;
		case 23: handleMenu(true);
				break;
		case 24: handleMenu(false);
				break;
		case 25: handleSelect(true);
				break;
		case 26: handleSelect(false);
				break;
		case 27: beginSession();
				break;
			case 28: continueOrReset();
					break;
			case 29: updateFocus(true);
					break;
			case 30: updateFocus(false);
					break;
			case 0x24: onIdle2();
					break;			
		}
	}

	// game mode checking methods
	private static final boolean checkStageUnlocked()
	{
		boolean flag;
		flag =false;
		// Objective per stage; stages outside 0-8 are never met. timeLeft / 1000 <= 0 also holds
		// with under a second left, e.g. 999 ms.
		switch(currentStage)
		{
			case 0: if(GameObject.damageCounts[9]>=6 )
				flag=true;
				break;
			case 1: 
				if(GameObject.damageCounts[6]+GameObject.damageCounts[11]>=5 )
				flag =true;
				break;
			case 2:if( GameObject.damageCounts[3]>=1 )
				flag=true;
				break;
			case 3:if(GameObject.killCounts[7]>=1)
				flag=true;
				break;
			case 4: 
				if( timeLeft / 1000L <=0 && GameObject.damageCounts[10]<=3)
				flag=true;
				break;
			case 5: if(GameObject.damageCounts[2]>=1 && GameObject.damageCounts[11]+GameObject.damageCounts[6]>=13)
				flag=true;
				break;
			case 6: if(GameObject.damageCounts[8]>=1)
				flag=true;
				break;
			case 7:if(timeLeft / 1000L <=0)
				flag=true;
				break;
			case 8: if(GameObject.damageCounts[1]>=1)
				flag=true;
				break;
		}
		return flag;
	}
	private static final boolean checkStageReady()
	{
		
		boolean flag = false;
		
		// Counter 0 reaching 1 always makes this true. Stages 3, 4 and 6 add a second way.
		switch(currentStage)
		{
			case 3:
			if((GameObject.damageCounts[0]>=1)||(GameObject.damageCounts[7]>=4))
				flag = true;
			break;
			case 4:
			if((GameObject.damageCounts[0]>=1)||(timeLeft / 1000L > 0 && GameObject.damageCounts[10]>=4))
				flag = true;
			break;
			case 6:
			if(( (GameObject.damageCounts[0]>=1))|| (GameObject.killCounts[8]>=1) )
				flag = true;
			break;
			default:
			if(( (GameObject.damageCounts[0]>=1)))
				flag = true;
			break;
		}
		return flag;
		
	}
	private static final boolean checkModeReady()
	{
		boolean flag =false;
		// Modes other than 0 and 2 always give false.
		switch(stageMode)
		{
			case 0:
			if( GameObject.damageCounts[4]>=bonusTimer)
				flag = true;
			break;
			case 2: 
			// exitIndex starts at -1, so it must be set before mode 2 is checked.
			if(( (GameObject.damageCounts[exitIndex]>=1)))
				flag = true;
			break;
		}
	
		return  flag;
	}
	private static final boolean hasBasicItem()
	{
		boolean flag;
		flag = false;
		int targetMenu = stageMode;
		if( (GameObject.damageCounts[0]>=1 ))
		{
			flag =true; 

		}
		return flag;
	}
	
	static 
	{
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL );
				// fontHeight drives line spacing in every text layout above.
				fontHeight = GameCanvas.smallFont.getHeight();
	}
}
