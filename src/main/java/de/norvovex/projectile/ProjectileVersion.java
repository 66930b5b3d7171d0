package de.norvovex.projectile;

import com.infodesire.v20.application.BsmVersion;

import org.apache.log4j.Logger;

public class ProjectileVersion {

	private static final Logger logger = Logger.getLogger( "bsm" );

	/**
	 * The human readable name of the product.
	 */
	public final static String productName = "Projectile";

	/**
	 * The major version of the product.
	 */
	public static int product = 3;

	/**
	 * The internal release within the same
	 * product group.
	 */
	public final static int release = 1;

	/**
	 * The BSM version which is supposed to be used with this product.
	 * Current bsm version will be checked and a log entry will be generated
	 * if it does not match.
	 */
	public final static String requiredBsmVersion="3.1.34.0";

	static {
		// Runs once when the class is first used. It publishes product and release, "3.1" here, as
		// the application version.
		System.setProperty( "application.version", BsmVersion.check3x( getVersionName() ) );
		System.setProperty( "application.name", getProductName() );

		// A mismatch is only logged at fatal level; startup continues.
		if(!(BsmVersion.getName().equals(BsmVersion.check3x(requiredBsmVersion)))) {
			logger.fatal("!!! Wrong bsm version found: "+BsmVersion.getName()+" required bsm version is "+requiredBsmVersion+" !!!");
			logger.fatal("Please use correct bsm version or inform your system administrator.");
			logger.fatal("Working in this setup is not safe!");
		}


	}



	public static int getProduct() {
		return product;
	}



	public static int getRelease() {
		return release;
	}



	public static String getVersionName() {
		return product + "." + release;
	}



	public static String getProductName() {
		return productName;
	}
}
