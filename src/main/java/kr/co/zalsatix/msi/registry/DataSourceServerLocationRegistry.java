/*
 * Stores and reads server node locations, each a server id paired with a command endpoint, as rows
 * of one table reached through a supplied DataSource. Every public method takes the same path:
 * borrow a connection, prepare one of the fixed SQL strings built from the column constants, bind
 * values by position, run it, then release the result set, statement and connection in a finally
 * block. Each SQLException on the main path is wrapped in a MessageRegistryException naming the
 * step that failed, while failures to close are only logged as warnings. Write methods commit
 * explicitly and report whether any row changed. Nothing is shared between calls except the
 * DataSource.
 */
package kr.co.zalsatix.msi.registry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Source를 이용하여 서버 노드의 위치 정보를 등록하고 유지하기 위한 서버 위치 레지스트리 클래스
 */
public class DataSourceServerLocationRegistry implements ServerLocationRegistry {

	final private Log logger = LogFactory.getLog(getClass());

	/**
	 * Sole source of connections; each method takes a fresh one and closes it before returning.
	 */
	private DataSource datasource;

	/**
	 * Every SQL string below is built from this table name and the column constants once, at class
	 * load.
	 */
	private static final String TABLE_NAME = "BF_MSI_SERVER";

	/** 서버 아이디 컬럼명 */
	private static final String SERVER_ID = "SERVER_ID";
	/** 서버 커맨드 엔드포인트 컬럼명 */
	private static final String ENDPOINT = "ENDPOINT";

	/** WHERE 쿼리 스트링 */
	private static final String WHERE_ID = " WHERE " + SERVER_ID + " = ?";

	/** 조회 쿼리 */
	private static final String SELECT = "SELECT " + SERVER_ID + ", " + ENDPOINT + " FROM " + TABLE_NAME;

	/** 특정 ID 조회 쿼리 */
	private static final String SELECT_WHERE_ID = SELECT + WHERE_ID;

	/** 입력 쿼리 */
	private static final String INSERT = "INSERT INTO " + TABLE_NAME + " (" + SERVER_ID + ", " + ENDPOINT + ") VALUES (?, ?)";

	/** 변경 쿼리 */
	private static final String UPDATE = "UPDATE " + TABLE_NAME + " SET " + ENDPOINT + " = ?" + WHERE_ID;

	/** 삭제 쿼리 */
	private static final String DELETE = "DELETE FROM " + TABLE_NAME + WHERE_ID;

	/** Data Source */
	public DataSourceServerLocationRegistry(DataSource datasource) {
		// Stored as given; nothing connects until the first method call.
		this.datasource = datasource;
	}

	private Connection getConnection() throws SQLException {
		// Each method calls this before entering its try/finally, so when it fails there is
		// nothing yet to release.
		return this.datasource.getConnection();
	}

	/**
	 * Reads every row into a new list in result order; an empty table yields an empty list, never
	 * null, and an exception on any row discards the rows read so far.
	 */
	public Collection<ServerLocation> getServerLocations() throws MessageRegistryException {
		Connection conn = null;
		try {
			conn = this.getConnection();
		} catch(SQLException sqle) {
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}

		Collection<ServerLocation> locations = new ArrayList<ServerLocation>();

		String query = SELECT;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = conn.prepareCall(query);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}

			try {
				rs = ps.executeQuery();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			try {
				// Columns are read by name, so the select list and the column constants must stay
				// in step.
				while(rs.next()) {
					ServerLocation location = new ServerLocation();
					try {
						location.setServerId(rs.getString(SERVER_ID));
					} catch(SQLException sqle) {
						throw new MessageRegistryException("Could not get a " + SERVER_ID + " from ResultSet", sqle);
					}
					try {
						location.setEndpoint(rs.getString(ENDPOINT));
					} catch(SQLException sqle) {
						throw new MessageRegistryException("Could not get a " + ENDPOINT + " from ResultSet", sqle);
					}
					
					locations.add(location);
				}
			} catch(SQLException sqle) {
				throw new MessageRegistryException("ResultSet next processing failure", sqle);
			}
		} finally {
			// Resources close in reverse order of opening, each in its own try so one failed close
			// does not leave the others open.
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException sqle) {
					logger.warn("ResultSet cannot be closed", sqle);
				}
			}
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException sqle) {
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
			try {
				conn.close();
			} catch(SQLException sqle) {
				logger.warn("Connection cannot be closed", sqle);
			}
		}

		return locations;
	}

	/**
	 * 특정 ID의 서버 위치를 찾는다.
	 * 
	 * @param serverId 서버 Id
	 * @return 서버 위치
	 * @exception MessageRegistryException
	 */
	public ServerLocation getServerLocation(String serverId) throws MessageRegistryException {
		Connection conn = null;
		try {
			conn = this.getConnection();
		} catch(SQLException sqle) {
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}

		// Only the first row of the result is used; when no row matches, the method returns null.
		String query = SELECT_WHERE_ID;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			int index = 0;
			try {
				ps = conn.prepareCall(query);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}

			try {
				++index;
				ps.setString(index, serverId);
				// The driver receives the value through setString; the replaced copy of the query
				// only feeds error messages, so server id n1 shows the WHERE clause as SERVER_ID =
				// n1.
				query = query.replaceFirst("[?]", serverId);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Invalid parameter: " + SERVER_ID + " = " + serverId, sqle);
			}

			boolean next = false;
			try {
				rs = ps.executeQuery();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}
			try {
				next = rs.next();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("ResultSet next processing failure", sqle);
			}

			ServerLocation location = null;
			if(next) {
				location = new ServerLocation();
				try {
					location.setServerId(rs.getString(SERVER_ID));
				} catch(SQLException sqle) {
					throw new MessageRegistryException("Could not get a " + SERVER_ID + " from ResultSet", sqle);
				}
				try {
					location.setEndpoint(rs.getString(ENDPOINT));
				} catch(SQLException sqle) {
					throw new MessageRegistryException("Could not get a " + ENDPOINT + " from ResultSet", sqle);
				}
			}

			// Returning inside the try still runs the finally, but the id and endpoint have
			// already been copied out of the result set.
			return location;
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException sqle) {
					logger.warn("ResultSet cannot be closed", sqle);
				}
			}
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException sqle) {
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}
			try {
				conn.close();
			} catch(SQLException sqle) {
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}

	/**
	 * 서버 위치를 레지스트리에 등록한다.
	 * 
	 * @param location 서버 위치
	 * @see {@link kr.co.zalsatix.msi.registry.ServerLocation}
	 * @return success
	 * @exception MessageRegistryException
	 */
	public boolean bindServerLocation(ServerLocation location) throws MessageRegistryException {
		Connection conn = null;
		try {
			conn = this.getConnection();
		} catch(SQLException sqle) {
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}

		PreparedStatement ps = null;
		String query = INSERT;
		try {
			int index = 0;
			try {
				ps = conn.prepareCall(query);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}

			try {
				++index;
				// Bind order follows the INSERT column list: server id at position 1, endpoint at
				// position 2.
				ps.setString(index, location.getServerId());
				query = query.replaceFirst("[?]", location.getServerId());
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Invalid parameter: " + SERVER_ID + " = " + location.getServerId(), sqle);
			}

			int count = 0;
			try {
				++index;
				ps.setString(index, location.getEndpoint());
				query = query.replaceFirst("[?]", location.getEndpoint());
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Invalid parameter: " + ENDPOINT + " = " + location.getEndpoint(), sqle);
			}

			try {
				// Success is judged from the update count; what happens on a second insert of the
				// same id depends on the table's constraints.
				count = ps.executeUpdate();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}

			try {
				// Commit runs before the count is returned, so a failed commit reaches the caller
				// as an exception even though executeUpdate already ran.
				conn.commit();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Commit failure: query = " + query, sqle);
			}

			return count != 0;
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException sqle) {
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}

			// The connection closes even when executeUpdate or commit threw.
			try {
				conn.close();
			} catch(SQLException sqle) {
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}

	/**
	 * 서버 위치 정보를 재등록한다.
	 * 
	 * @param location 서버 위치
	 * @see {@link kr.co.zalsatix.msi.registry.ServerLocation}
	 * @return success
	 * @exception MessageRegistryException
	 */
	public boolean rebindServerLocation(ServerLocation location) throws MessageRegistryException {
		Connection conn = null;
		try {
			conn = this.getConnection();
		} catch(SQLException sqle) {
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}

		PreparedStatement ps = null;
		// Changes only the endpoint of an existing row; an unknown id changes nothing and yields
		// false rather than inserting a row.
		String query = UPDATE;
		try {
			int index = 0;
			try {
				ps = conn.prepareCall(query);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}

			try {
				++index;
				// Endpoint binds first because its placeholder sits in the SET clause, ahead of
				// SERVER_ID in the WHERE clause.
				ps.setString(index, location.getEndpoint());
				query = query.replaceFirst("[?]", location.getEndpoint());
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Invalid parameter: " + ENDPOINT + " = " + location.getEndpoint(), sqle);
			}

			int count = 0;
			try {
				++index;
				ps.setString(index, location.getServerId());
				query = query.replaceFirst("[?]", location.getServerId());
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Invalid parameter: " + SERVER_ID + " = " + location.getServerId(), sqle);
			}

			try {
				count = ps.executeUpdate();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}

			try {
				conn.commit();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Commit failure: query = " + query, sqle);
			}

			return count != 0;
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException sqle) {
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}

			try {
				conn.close();
			} catch(SQLException sqle) {
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}

	/**
	 * 서버 위치 정보를 삭제한다.
	 * 
	 * @param serverId 서버 ID
	 * @return success
	 * @exception MessageRegistryException
	 */
	public boolean unbindServerLocation(String serverId) throws MessageRegistryException {
		Connection conn = null;
		try {
			conn = this.getConnection();
		} catch(SQLException sqle) {
			throw new MessageRegistryException("Could not create a connection from datasource", sqle);
		}

		PreparedStatement ps = null;
		// Deletes by id; a missing id returns false rather than throwing.
		String query = DELETE;
		try {
			int index = 0;
			try {
				ps = conn.prepareCall(query);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Could not create a prepared statement from connection: query = " + query, sqle);
			}

			int count = 0;
			try {
				++index;
				ps.setString(index, serverId);
				query = query.replaceFirst("[?]", serverId);
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Invalid parameter: " + SERVER_ID + " = " + serverId, sqle);
			}

			try {
				count = ps.executeUpdate();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Query processing failure: query = " + query, sqle);
			}

			try {
				// Commit failure is thrown as an exception even though the delete count was
				// already read.
				conn.commit();
			} catch(SQLException sqle) {
				throw new MessageRegistryException("Commit failure: query = " + query, sqle);
			}

			return count != 0;
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException sqle) {
					logger.warn("PreparedStatement cannot be closed", sqle);
				}
			}

			try {
				conn.close();
			} catch(SQLException sqle) {
				logger.warn("Connection cannot be closed", sqle);
			}
		}
	}

}
