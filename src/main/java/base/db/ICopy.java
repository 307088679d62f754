package base.db;

/**
 * A row bean: CopySelf gives a new empty instance that DBMap fills.
 */
public interface ICopy {
	/**
	 * Must return a new instance of the implementing class: DBMap stores each copy in an array
	 * typed as the proto's class.
	 */
	public Object CopySelf();
}
