/*
 * Encodes moves as short byte messages and replays them as animation screens. encodeMessage writes
 * type 11 (no origin tile) or type 12 (with origin), followed by the player state and target.
 * enqueue stores any byte array in FIFO order, and each dispatchNext call decodes only the oldest
 * message and pushes a WalkerAnimation or MoveAnimation onto the engine.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MessageDispatcher
{
	private final GameEngine handler;
	private final GameState world;
	private Vector pending = new Vector();

	public MessageDispatcher(GameState world, GameEngine handler)
	{
		this.world = world;
		this.handler = handler;
	}

	public static byte[] encodeMessage(CardPile unit, Tile origin, int col, int row, int slot)
	{
		byte[] result = null;
		try
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bas);
			if(origin == null)
			{
				// Layout: type, player state, [origin column, origin row,] column, row, slot; 5
				// bytes without an origin, 7 with one.
				os.writeByte(11);
				os.writeByte(unit.getState());
			} else
			{
				os.writeByte(12);
				os.writeByte(unit.getState());
				os.writeByte(origin.column);
				os.writeByte(origin.row);
			}
			// writeByte keeps the low 8 bits and readByte sign-extends, so a value above 127 comes
			// back negative, e.g. 130 as -126.
			os.writeByte(col);
			os.writeByte(row);
			os.writeByte(slot);
			result = bas.toByteArray();
			os.close();
		}
		catch(IOException ex)
		{
		}
		return result;
	}

	public final void enqueue(byte[] data)
	{
		pending.addElement(data);
	}

	public final void dispatchNext()
	{
		if(pending.isEmpty())
		{
			return;
		}
		// Removed before decoding, so a message that fails to decode is dropped, not retried.
		byte[] data = (byte[]) pending.firstElement();
		pending.removeElementAt(0);

		try {
			DataInputStream is;
			int type = (is = new DataInputStream(new ByteArrayInputStream(data))).readByte();
			int state = is.readByte();
			CardPile unit;
			Tile origin;
			WalkerAnimation wm;
			int value;
			switch(type)
			{
			case 11:
				unit = world.getPlayer(state);
				int col0 = is.readByte();
				int row0 = is.readByte();
				byte slot0 = is.readByte();
				wm = new WalkerAnimation(handler.getBoard(), world, unit, null, col0, row0, slot0, false);
				handler.pushScreen(wm);
				break;

			case 12:
				unit = world.getPlayer(state);
				byte column = is.readByte();
				byte row = is.readByte();
				int col1 = is.readByte();
				int row1 = is.readByte();
				byte slot1 = is.readByte();
				origin = world.getBoard().tileAt(column, row);
				wm = new WalkerAnimation(handler.getBoard(), world, unit, origin, col1, row1, slot1, false);
				handler.pushScreen(wm);
				break;
			// encodeMessage never writes type 13; it carries source and destination coordinates.
			case 13:
				unit = world.getPlayer(state);
				byte x0 = is.readByte();
				byte y0 = is.readByte();
				byte x1 = is.readByte();
				byte y1 = is.readByte();
				Tile src = world.getBoard().tileAt(x0, y0);
				Tile dst = world.getBoard().tileAt(x1, y1);
				// A kind-5 destination passes its fish count as MoveAnimation's fourth argument;
				// other kinds pass 0.
				if(dst.kind == 5)
					value = dst.fish;
				else
					value = 0;
				MoveAnimation mm = new MoveAnimation(handler.getBoard(), unit, src, dst, value, true);
				handler.pushScreen(mm);
				break;

			default:
				throw new AppError((new StringBuffer()).append("MessageDispatcher.dispatchNext - unknown command (").append(type).append(") found!").toString());
			}



			is.close();
		}
		catch (Exception e)
		{
			return;
		}


	}
}
