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

	public static byte[] encodeMessage(CardPile unit, Tile origin, int value, int health, int stepCounter)
	{
		byte[] result = null;
		try
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bas);
			if(origin == null)
			{
				os.writeByte(11);
				os.writeByte(unit.getState());
			} else
			{
				os.writeByte(12);
				os.writeByte(unit.getState());
				os.writeByte(origin.column);
				os.writeByte(origin.row);
			}
			os.writeByte(value);
			os.writeByte(health);
			os.writeByte(stepCounter);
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
		byte[] b = data;
		MessageDispatcher dispatcher = this;
		dispatcher.pending.addElement(b);
	}

	public final void dispatchNext()
	{
		if(pending.isEmpty())
		{
			return;
		}
		byte[] data = (byte[]) pending.firstElement();
		pending.removeElementAt(0);

		byte[] b = data;
		MessageDispatcher dispatcher = this;

		try {
			DataInputStream is;
			int type = (is = new DataInputStream(new ByteArrayInputStream(b))).readByte();
			int state = is.readByte();
			CardPile unit;
			Tile origin;
			WalkerAnimation wm;
			int value;
			switch(type)
			{
			case 11:
				unit = dispatcher.world.getPlayer((byte) state);
				int value0 = is.readByte();
				int health0 = is.readByte();
				byte stepCounter0 = is.readByte();
				wm = new WalkerAnimation(dispatcher.handler.getBoard(), dispatcher.world, unit, (Tile)null, value0, health0, stepCounter0, false);
				dispatcher.handler.pushScreen(wm);
				break;

			case 12:
				unit = dispatcher.world.getPlayer((byte) state);
				byte column = is.readByte();
				byte row = is.readByte();
				int value1 = is.readByte();
				int health1 = is.readByte();
				byte stepCounter1 = is.readByte();
				origin = dispatcher.world.getBoard().tileAt(column, row);
				wm = new WalkerAnimation(dispatcher.handler.getBoard(), dispatcher.world, unit, origin, value1, health1, stepCounter1, false);
				dispatcher.handler.pushScreen(wm);
				break;
			case 13:
				unit = dispatcher.world.getPlayer((byte) state);
				byte x0 = is.readByte();
				byte y0 = is.readByte();
				byte x1 = is.readByte();
				byte y1 = is.readByte();
				Tile src = dispatcher.world.getBoard().tileAt(x0, y0);
				Tile dst = dispatcher.world.getBoard().tileAt(x1, y1);
				if(dst.kind == 5)
					value = dst.fish;
				else
					value = 0;
				MoveAnimation mm = new MoveAnimation(dispatcher.handler.getBoard(), unit, src, dst, value, true);
				dispatcher.handler.pushScreen(mm);
				break;

			default:
				throw new AppError((new StringBuffer()).append("GameServer.handleMessage - unknown command (").append(type).append(") found!").toString());
			}



			is.close();
		}
		catch (Exception e)
		{
			return;
		}


	}
}
