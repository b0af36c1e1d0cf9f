package com.dorroren.db.config;

import com.dorroren.cfg.dao.hibernate.CommentDaoImpl;
import com.dorroren.cfg.dao.hibernate.ITransactionHolder;
import com.dorroren.cfg.dao.hibernate.SharedResourceDaoImpl;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.hibernate.UserDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.User;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

/**Stores user related values in the config DB. */
public class ConfigDBPropertyManager {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(ConfigDBPropertyManager.class);

	/**Delete user from DB by input value
	 * @param userID - ID of user
	 * @return always <code>true</code>; errors are handed to the transaction holder*/
	public static boolean deleteUserFromDB(String userID) {
		// The finally block ends the transaction on every path, including the early return from
		// the catch block.
		ITransactionHolder txMgr = new TransactionHolder();
		try {
			txMgr.begin();

			UserDaoImpl dao = DbManagerSpringImpl.getInstance().getUserDao();

			User info = dao.getByNaturalId(userID);
			if (info != null) {
				long dbID = info.getId();

				//Remove all saved queries. Be careful not to delete shared ones of other users
				SharedResourceDaoImpl sharedDao = DbManagerSpringImpl.getInstance().getResourceDao();
				// Runs before the user row is deleted and needs both the numeric row id and the
				// natural id.
				sharedDao.deleteAllQueriesOwnedAndShared(dbID, userID);

				// Now remove the user
				dao.delete(info);

				//Remove comments
				CommentDaoImpl commentDao = DbManagerSpringImpl.getInstance().getCommentDao();
				commentDao.deleteByIdAndType(userID, 2);
				commentDao.deleteByIdAndType(userID, 0);
			}
		} catch (RuntimeException e) {
			// The exception is recorded, not rethrown, so the caller still gets true;
			// commitOrRollback in finally decides how the transaction ends.
			txMgr.setExceptionObject(e);
			return true;
		} finally {
			txMgr.commitOrRollback();
		}
		return true;
	}

	/**Update TIMESTAMP of user login
	 * @param UserID */
	public static void updateLogin(String UserID) {
		// Seconds, not milliseconds: 1234567 ms becomes 1234.
		long now = System.currentTimeMillis() / 1000;

		ITransactionHolder txMgr = new TransactionHolder();

		try {
			txMgr.begin();

			UserDaoImpl dao = DbManagerSpringImpl.getInstance().getUserDao();
			// User ids are looked up and created in lower case. A null UserID throws here inside
			// the try, so it is handed to the transaction holder.
			User info = dao.getByNaturalId(UserID.toLowerCase());

			// A user not yet in the DB is created on first login with both expiry values set to 0.
			if (info == null) {
				info = new User();
				log.info("updateLogin: create new user "+ UserID);
				info.setUserId(UserID.toLowerCase());
				info.setCanExpire(0);
				info.setExpireTime(0);
			}

			info.setLastLoginTime(now);
			dao.save(info);

		} catch (RuntimeException e) {
			txMgr.setExceptionObject(e);
		} finally {
			txMgr.commitOrRollback();
		}
	}

	/**Update the expire values of a user.
	 * @param UserID
	 * @param canExpire - canexpire flag
	 * @param personalExpiration - personalExpiration */
	public static void updateExpire(String UserID, int canExpire, long personalExpiration) {
		long now = System.currentTimeMillis() / 1000;

		ITransactionHolder txMgr = new TransactionHolder();

		try {
			txMgr.begin();

			UserDaoImpl dao = DbManagerSpringImpl.getInstance().getUserDao();
			User info = dao.getByNaturalId(UserID.toLowerCase());

			if (info == null) {
				log.info("updateExpire: create new user "+ UserID);
				info = new User();
				info.setUserId(UserID.toLowerCase());
				// A user created here also gets a last login time, so the new row has one.
				info.setLastLoginTime(now);
			}

			info.setCanExpire(canExpire);
			info.setExpireTime(personalExpiration);
			dao.save(info);

		} catch (RuntimeException e) {
			txMgr.setExceptionObject(e);
		} finally {
			txMgr.commitOrRollback();
		}
	}

}
