/*
 * Genre extended with a type string and program and series counts, which are only readable here.
 */
package privirel.ng.data.play;

import privirel.ng.data.Genre;

public class PlayGenre extends Genre {

	private int programCount;

	private int seriesCount;

	private String type;

	/**
	 * Builds a genre with id -1 whose name and type are both "all"; its counts stay zero.
	 */
	public static PlayGenre recent() {
		return new PlayGenre(-1, "all", "all");
	}

	public PlayGenre() {
	}

	public PlayGenre(long id, String name, String type) {
		super(id, name);
		this.type = type;
	}

	public int getProgramCount() {
		return programCount;
	}

	public int getSeriesCount() {
		return seriesCount;
	}

	public String getType() {
		return type;
	}
}
