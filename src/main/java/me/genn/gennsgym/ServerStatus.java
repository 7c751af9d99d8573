/*
 * Holds one server's name, display name, player count, status text, game id and name, and custom
 * icon. All of these are public fields set by the constructor.
 */
package me.genn.gennsgym;

public class ServerStatus
{
	
	public String serverName;
	public String displayName;
	public int playerCount;
	public String status;
	public int gameId;
	public String gameName;
	public String customIcon;
	
	public ServerStatus(String serverName, String displayName, int playerCount, String status, int gameId, String gameName, String customIcon)
	{
		this.serverName=serverName;
		this.displayName=displayName;
		this.playerCount=playerCount;
		this.status=status;
		this.gameId=gameId;
		this.gameName=gameName;
		this.customIcon=customIcon;
	}
}
